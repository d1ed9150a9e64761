/*
 * Wraps a native library for NV21 frame transforms and YUV decoding, and chooses which transform
 * to apply. ConvertMode names the eight combinations of rotation and mirroring; offer(...) derives
 * one from the display rotation, a mirror flag and the camera facing, and nv21Rotate sends it to
 * the matching native routine. calcPreviewBufferSize works out the buffer width and byte size for
 * a preview frame in a given ImageFormat. The static block loads the library when the class
 * initializes, before any native method can be reached.
 */
package app.obrirel.imageutil;

import android.graphics.ImageFormat;

public class ImageHelper {

    /**
     * Maps ImageFormat ints to readable names for logging; toString(int) prints the bare number
     * for any format not listed.
     */
    public enum ImageFormatEnum {
        UNKNOWN(ImageFormat.UNKNOWN),
        RGB_565(ImageFormat.RGB_565),
        YV12(ImageFormat.YV12),
        NV16(ImageFormat.NV16),
        NV21(ImageFormat.NV21),
        YUY2(ImageFormat.YUY2),
        JPEG(ImageFormat.JPEG);

        final int id;

        private ImageFormatEnum(final int id) {
            this.id = id;
        }

        public static ImageFormatEnum fromId(final int id) {
            for (final ImageFormatEnum e : ImageFormatEnum.values()) if (e.id == id) return e;
            return null;
        }

        public static String toString(final int id) {
            ImageFormatEnum val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * For YV12, width holds the 16-aligned row stride rather than the requested width.
     */
    public static class ImageInfo {
        public final int width;
        public final int height;
        @SuppressWarnings("unused")
        public final int size;

        public ImageInfo(int width, int height, int size) {
            this.width = width;
            this.height = height;
            this.size = size;
        }
    }

    static {
        // Runs on first use of the class; if the library cannot be found, class initialization
        // fails and no method here is usable.
        System.loadLibrary("nv21");
    }

    public static native void decodeYUV(int[] aDst, byte[] aSrc, int aWidth, int aHeight);

    /**
     * The seven private transforms are reached only through nv21Rotate, one per ConvertMode other
     * than DEFAULT.
     */
    private static native void nv21Rotate90(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Rotate180(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Rotate270(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Mirror(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Rotate90Mirror(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Rotate180Mirror(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    private static native void nv21Rotate270Mirror(byte[] aSrc, byte[] aDst, int aWidth, int aHeight);

    public enum ConvertMode {
        DEFAULT,
        MIRROR,
        DEFAULT90,
        MIRROR90,
        DEFAULT180,
        MIRROR180,
        DEFAULT270,
        MIRROR270;

        /**
         * True only for the quarter-turn modes, after which output width and height swap places;
         * the plain and 180-degree modes keep the frame's orientation.
         */
        public boolean isRotated() {
            switch (this) {
                case DEFAULT90:
                case MIRROR90:
                case DEFAULT270:
                case MIRROR270:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Keeps the rotation and forces mirroring, e.g. DEFAULT180 becomes MIRROR180, and MIRROR90
         * stays MIRROR90.
         */
        public static ConvertMode offerMirrored(ConvertMode origin) {
            switch (origin) {
                case DEFAULT:
                case MIRROR:
                    return MIRROR;
                case DEFAULT90:
                case MIRROR90:
                    return MIRROR90;
                case DEFAULT180:
                case MIRROR180:
                    return MIRROR180;
                case DEFAULT270:
                case MIRROR270:
                    return MIRROR270;
            }
            // All eight constants return inside the switch, so this line is reached only if a
            // constant is added without a case.
            return MIRROR;
        }

        /**
         * Keeps the rotation and drops mirroring, e.g. MIRROR270 becomes DEFAULT270.
         */
        public static ConvertMode offerReal(ConvertMode origin) {
            switch (origin) {
                case DEFAULT:
                case MIRROR:
                    return DEFAULT;
                case DEFAULT90:
                case MIRROR90:
                    return DEFAULT90;
                case DEFAULT180:
                case MIRROR180:
                    return DEFAULT180;
                case DEFAULT270:
                case MIRROR270:
                    return DEFAULT270;
            }
            return DEFAULT;
        }

        public static ConvertMode offer(boolean mirror, ConvertMode origin) {
            return mirror ? offerMirrored(origin) : offerReal(origin);
        }

        /**
         * displayRotation is in degrees and must be exactly 0, 90, 180 or 270; any other value,
         * 360 included, falls to the unrotated default. For a front-facing camera the 90 and 270
         * cases trade places. For example, rotation 90 with mirror false yields DEFAULT270 for a
         * front camera and DEFAULT90 for a back camera. facing is dereferenced only in the 90 and
         * 270 cases.
         */
        public static ConvertMode offer(int displayRotation, boolean mirror, CameraHelper.CameraFacing facing) {
            ConvertMode mode;
            switch (displayRotation) {
                case 0:
                    mode = mirror ? MIRROR : DEFAULT;
                    break;
                case 90:
                    if (facing.isFacingFront()) {
                        mode = mirror ? MIRROR270 : DEFAULT270;
                    } else {
                        mode = mirror ? MIRROR90 : DEFAULT90;
                    }
                    break;
                case 180:
                    mode = mirror ? MIRROR180 : DEFAULT180;
                    break;
                case 270:
                    if (facing.isFacingFront()) {
                        mode = mirror ? MIRROR90 : DEFAULT90;
                    } else {
                        mode = mirror ? MIRROR270 : DEFAULT270;
                    }
                    break;
                default:
                    mode = mirror ? MIRROR : DEFAULT;
                    break;
            }
            return mode;
        }
    }

    /**
     * DEFAULT calls nothing and leaves aDst untouched, so for that mode the caller must keep using
     * aSrc as the frame.
     */
    public static void nv21Rotate(byte[] aSrc, byte[] aDst, int aWidth, int aHeight, ConvertMode aMode) {
        switch (aMode) {
            case DEFAULT:
                break;
            case MIRROR:
                nv21Mirror(aSrc, aDst, aWidth, aHeight);
                break;
            case DEFAULT90:
                nv21Rotate90(aSrc, aDst, aWidth, aHeight);
                break;
            case MIRROR90:
                nv21Rotate90Mirror(aSrc, aDst, aWidth, aHeight);
                break;
            case DEFAULT180:
                nv21Rotate180(aSrc, aDst, aWidth, aHeight);
                break;
            case MIRROR180:
                nv21Rotate180Mirror(aSrc, aDst, aWidth, aHeight);
                break;
            case DEFAULT270:
                nv21Rotate270(aSrc, aDst, aWidth, aHeight);
                break;
            case MIRROR270:
                nv21Rotate270Mirror(aSrc, aDst, aWidth, aHeight);
                break;
        }
    }

    /**
     * For YV12, the luma stride is rounded up to a multiple of 16, and the chroma stride is half
     * of it, rounded up to 16 again. Each chroma plane has half as many rows as the image. Example
     * with 100x50: yStride 112, uvStride 64, ySize 5600, uvSize 1600, total 8800 bytes, and the
     * returned width is 112.
     */
    public static ImageInfo calcPreviewBufferSize(int format, int aWidth, int aHeight) {
        if (format == ImageFormat.YV12) {
            int yStride = (int) Math.ceil(aWidth / 16.0) * 16;
            // yStride is already a multiple of 16, so halving it with integer division is exact
            // before rounding.
            int uvStride = (int) Math.ceil((yStride / 2) / 16.0) * 16;
            int ySize = yStride * aHeight;
            int uvSize = uvStride * aHeight / 2;
            int size = ySize + uvSize * 2;
            return new ImageInfo(yStride, aHeight, size);
        } else {
            // Other formats are treated as packed with no padding, using the platform's bits per
            // pixel; e.g. NV21 at 640x480 is 12 bits, giving 640*480*12/8 = 460800 bytes.
            final int bitsPF = ImageFormat.getBitsPerPixel(format);
            final int size = aWidth * aHeight * bitsPF / 8;
            return new ImageInfo(aWidth, aHeight, size);
        }
    }
}
