/*
 * Reads the device's MediaCodecList to log codec capabilities and to pick an encoder color format,
 * and turns the raw codec integers into readable enum names for logging. getCodecInfo walks every
 * codec and, for each MIME type a codec supports, logs its color formats and profile/level pairs
 * through the inner enums' toString(int) helpers. getColorFormat runs once during static
 * initialization to fill colorFormat for the fixed video FileFormat, so the first active use of
 * the class scans the codec list. FileFormat links each format to its MIME type and its file
 * extensions.
 */
package app.obrirel.imageutil;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import app.norvibex.common.Globals;
import app.norvibex.common.share.LLog;

public class CodecHelper {

    /**
     * Prefix that indents each type, color and level line under the codec name line it belongs to
     * in the log.
     */
    private static final String FILLTAG = "       ";
    public static final FileFormat fileFormat = FileFormat.AVC;
    public static final FileFormat audioFileFormat = FileFormat.AACAUDIO;
    /**
     * Public and mutable, computed once at class initialization; it stays -1 when no encoder
     * supports the MIME type of fileFormat.
     */
    public static int colorFormat = getColorFormat(CodecHelper.fileFormat);

// **************************************************************************************************
// PUBLIC

    public static void getCodecInfo(String attachedClass, boolean onlyEncoders) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder() || !onlyEncoders) {
                LLog.d(Globals.TAG, attachedClass + " Codec Name = " + codecInfo.getName() + ", is encoder: " + codecInfo.isEncoder());
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    LLog.d(Globals.TAG, FILLTAG + " Type = " + type);
                    MediaCodecInfo.CodecCapabilities capabilites = codecInfo.getCapabilitiesForType(type);
                    for (int color : capabilites.colorFormats) {
                        LLog.d(Globals.TAG, FILLTAG + " ColorFormat = " + ColorFormat.toString(color));
                    }
                    for (MediaCodecInfo.CodecProfileLevel level : capabilites.profileLevels) {
                        // The tables used to decode profile and level are chosen by substring of
                        // the MIME type. Types containing "avc" use the AVC tables, and types
                        // containing "3gp" (as in video/3gpp for H.263) use the H.263 tables.
                        // Every other type, audio included, is printed with the MPEG4 tables, and
                        // values with no matching constant print as plain numbers.
                        if (type.contains("avc")) {
                            LLog.d(Globals.TAG, FILLTAG + " Level = " + AVCLevel.toString(level.level) + ", profile = " + AVCProfile.toString(level.profile));
                        } else if (type.contains("3gp")) {
                            LLog.d(Globals.TAG, FILLTAG + " Level = " + H263Level.toString(level.level) + ", profile = " + H263Profile.toString(level.profile));
                        } else {
                            LLog.d(Globals.TAG, FILLTAG + " Level = " + MPEG4Level.toString(level.level) + ", profile = " + MPEG4Profile.toString(level.profile));
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the format's own toString output, prefixed with the caller's label.
     */
    public static void getMediaFormatInfo(MediaFormat format, String attachedClass) {
        LLog.d(Globals.TAG, attachedClass + " Mediaformat = " + format.toString());
    }

    /**
     * Scans codecs in list order and stops at the first encoder that lists the exact MIME type of
     * fileFormat; later encoders are never examined. Within that encoder it returns YUV420Planar
     * (19) or the TI packed semi-planar id as soon as either appears, and otherwise the first
     * color format listed. For example, a list of [21, 19] yields 19, while [21, 39] yields 21. If
     * no encoder supports the MIME type, it returns -1.
     */
    public static int getColorFormat(FileFormat fileFormat) {
        int colorFormat = -1;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder())
                for (String mime : info.getSupportedTypes()) {
                    // Uses equals rather than identity, which matters because getMime hands back a
                    // fresh String instance each call.
                    if (mime.equals(fileFormat.getMime())) {
                        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mime);
                        for (int c : cap.colorFormats) {
                            // Compares against the enum ids, so these two constants must keep
                            // values that match what the platform reports.
                            if (c == ColorFormat.COLOR_FormatYUV420Planar.id || c == ColorFormat.COLOR_TI_FormatYUV420PackedSemiPlanar.id) {
                                colorFormat = c;
                                return colorFormat;
                            }
                        }
                        // Fallback when neither preferred format is offered: the encoder's first
                        // advertised format is taken as is.
                        colorFormat = cap.colorFormats[0];
                        return colorFormat;
                    }
                }
        }
        return colorFormat;
    }

// **************************************************************************************************
// INNER

    public enum FileFormat {

        /**
         * The constructor takes the extension first and the MIME type second, in the reverse of
         * the field order below.
         */
        AVC("h264", MediaFormat.MIMETYPE_VIDEO_AVC),
        MP4("mp4", MediaFormat.MIMETYPE_VIDEO_MPEG4),
        THREEGP("3gp", MediaFormat.MIMETYPE_VIDEO_H263),

        AACAUDIO("aac", MediaFormat.MIMETYPE_AUDIO_AAC),
        THREEGPAUDIO("3gpa", MediaFormat.MIMETYPE_AUDIO_AMR_NB);


        private final String mime;
        private final String extension;

        private FileFormat(String extension, String mime) {
            this.mime = mime;
            this.extension = extension;
        }

        /**
         * Produces "._" plus the extension, e.g. "._h264" for AVC, and getFinalExtension gives
         * ".h264" for the same constant.
         */
        public String getTemporaryExtension() {
            return "._" + extension;
        }

        public String getFinalExtension() {
            return ".".concat(extension);
        }

        /**
         * Returns a new String with equal content, so callers must compare it with equals, never
         * with ==.
         */
        public String getMime() {
            return new String(mime);
        }

    }

    /**
     * Each id is a single bit. fromId looks for an exact match only, so a value with several bits
     * set finds no constant, and toString(int) then prints the decimal number.
     */
    public enum H263Profile {
        H263ProfileBaseline(0x1),
        H263ProfileH320Coding(0x2),
        H263ProfileBackwardCompatible(0x4),
        H263ProfileISWV2(0x8),
        H263ProfileISWV3(0x10),
        H263ProfileHighCompression(0x20),
        H263ProfileInternet(0x40),
        H263ProfileInterlace(0x80),
        H263ProfileHighLatency(0x100);

        /**
         * Package-private and compared directly by the lookups in this file.
         */
        final int id;

        private H263Profile(final int id) {
            this.id = id;
        }

        public static H263Profile fromId(final int id) {
            for (final H263Profile e : H263Profile.values()) if (e.id == id) return e;
            return null;
        }

        /**
         * Falls back to the decimal value when fromId returns null, so logging never gets null;
         * e.g. toString(0x20) gives "H263ProfileHighCompression" and toString(0x200) gives "512".
         */
        public static String toString(final int id) {
            H263Profile val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * H.263 level definitions.
     */
    public enum H263Level {
        H263Level10(0x1),
        H263Level20(0x2),
        H263Level30(0x4),
        H263Level40(0x8),
        H263Level45(0x10),
        H263Level50(0x20),
        H263Level60(0x40),
        H263Level70(0x80);

        final int id;

        private H263Level(final int id) {
            this.id = id;
        }

        public static H263Level fromId(final int id) {
            for (final H263Level e : H263Level.values()) if (e.id == id) return e;
            return null;
        }

        public static String toString(final int id) {
            H263Level val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * Same bit-per-constant lookup as the H.263 enums, covering sixteen single bits from 0x1 to
     * 0x8000.
     */
    public enum MPEG4Profile {
        MPEG4ProfileSimple(0x1),
        MPEG4ProfileSimpleScalable(0x2),
        MPEG4ProfileCore(0x4),
        MPEG4ProfileMain(0x8),
        MPEG4ProfileNbit(0x10),
        MPEG4ProfileScalableTexture(0x20),
        MPEG4ProfileSimpleFace(0x40),
        MPEG4ProfileSimpleFBA(0x80),
        MPEG4ProfileBasicAnimated(0x100),
        MPEG4ProfileHybrid(0x200),
        MPEG4ProfileAdvancedRealTime(0x400),
        MPEG4ProfileCoreScalable(0x800),
        MPEG4ProfileAdvancedCoding(0x1000),
        MPEG4ProfileAdvancedCore(0x2000),
        MPEG4ProfileAdvancedScalable(0x4000),
        MPEG4ProfileAdvancedSimple(0x8000);

        final int id;

        private MPEG4Profile(final int id) {
            this.id = id;
        }

        public static MPEG4Profile fromId(final int id) {
            for (final MPEG4Profile e : MPEG4Profile.values()) if (e.id == id) return e;
            return null;
        }

        public static String toString(final int id) {
            MPEG4Profile val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * Level names follow the same exact-match lookup; a level not listed here is logged as its
     * number.
     */
    public enum MPEG4Level {
        MPEG4Level0(0x1),
        MPEG4Level0b(0x2),
        MPEG4Level1(0x4),
        MPEG4Level2(0x8),
        MPEG4Level3(0x10),
        MPEG4Level4(0x20),
        MPEG4Level4a(0x40),
        MPEG4Level5(0x80);

        final int id;

        private MPEG4Level(final int id) {
            this.id = id;
        }

        public static MPEG4Level fromId(final int id) {
            for (final MPEG4Level e : MPEG4Level.values()) if (e.id == id) return e;
            return null;
        }

        public static String toString(final int id) {
            MPEG4Level val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * Used by getCodecInfo only for MIME types containing "avc".
     */
    public enum AVCProfile {
        AVCProfileBaseline(0x01),
        AVCProfileMain(0x02),
        AVCProfileExtended(0x04),
        AVCProfileHigh(0x08),
        AVCProfileHigh10(0x10),
        AVCProfileHigh422(0x20),
        AVCProfileHigh444(0x40);

        final int id;

        private AVCProfile(final int id) {
            this.id = id;
        }

        public static AVCProfile fromId(final int id) {
            for (final AVCProfile e : AVCProfile.values()) if (e.id == id) return e;
            return null;
        }

        public static String toString(final int id) {
            AVCProfile val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * Levels rise one bit per step. For example, toString(0x200) returns "AVCLevel31", while
     * toString(0x10000), a bit beyond the table, returns "65536".
     */
    public enum AVCLevel {
        AVCLevel1(0x01),
        AVCLevel1b(0x02),
        AVCLevel11(0x04),
        AVCLevel12(0x08),
        AVCLevel13(0x10),
        AVCLevel2(0x20),
        AVCLevel21(0x40),
        AVCLevel22(0x80),
        AVCLevel3(0x100),
        AVCLevel31(0x200),
        AVCLevel32(0x400),
        AVCLevel4(0x800),
        AVCLevel41(0x1000),
        AVCLevel42(0x2000),
        AVCLevel5(0x4000),
        AVCLevel51(0x8000);

        final int id;

        private AVCLevel(final int id) {
            this.id = id;
        }

        public static AVCLevel fromId(final int id) {
            for (final AVCLevel e : AVCLevel.values()) if (e.id == id) return e;
            return null;
        }

        /**
         * fromId is a linear scan over values(), which clones the constant array on every call;
         * this is acceptable for logging paths.
         */
        public static String toString(final int id) {
            AVCLevel val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }

    /**
     * The first 43 ids run sequentially from 1 to 43; the last three are large values outside that
     * run, and fromId matches them exactly like the others.
     */
    public enum ColorFormat {
        COLOR_FormatMonochrome(1),
        COLOR_Format8bitRGB332(2),
        COLOR_Format12bitRGB444(3),
        COLOR_Format16bitARGB4444(4),
        COLOR_Format16bitARGB1555(5),
        COLOR_Format16bitRGB565(6),
        COLOR_Format16bitBGR565(7),
        COLOR_Format18bitRGB666(8),
        COLOR_Format18bitARGB1665(9),
        COLOR_Format19bitARGB1666(10),
        COLOR_Format24bitRGB888(11),
        COLOR_Format24bitBGR888(12),
        COLOR_Format24bitARGB1887(13),
        COLOR_Format25bitARGB1888(14),
        COLOR_Format32bitBGRA8888(15),
        COLOR_Format32bitARGB8888(16),
        COLOR_FormatYUV411Planar(17),
        COLOR_FormatYUV411PackedPlanar(18),
        COLOR_FormatYUV420Planar(19),
        COLOR_FormatYUV420PackedPlanar(20),
        COLOR_FormatYUV420SemiPlanar(21),
        COLOR_FormatYUV422Planar(22),
        COLOR_FormatYUV422PackedPlanar(23),
        COLOR_FormatYUV422SemiPlanar(24),
        COLOR_FormatYCbYCr(25),
        COLOR_FormatYCrYCb(26),
        COLOR_FormatCbYCrY(27),
        COLOR_FormatCrYCbY(28),
        COLOR_FormatYUV444Interleaved(29),
        COLOR_FormatRawBayer8bit(30),
        COLOR_FormatRawBayer10bit(31),
        COLOR_FormatRawBayer8bitcompressed(32),
        COLOR_FormatL2(33),
        COLOR_FormatL4(34),
        COLOR_FormatL8(35),
        COLOR_FormatL16(36),
        COLOR_FormatL24(37),
        COLOR_FormatL32(38),
        COLOR_FormatYUV420PackedSemiPlanar(39),
        COLOR_FormatYUV422PackedSemiPlanar(40),
        COLOR_Format18BitBGR666(41),
        COLOR_Format24BitARGB6666(42),
        COLOR_Format24BitABGR6666(43),

        /**
         * getColorFormat accepts this id as one of its two preferred encoder inputs, so its value
         * must match what the codec reports.
         */
        COLOR_TI_FormatYUV420PackedSemiPlanar(0x7f000100),
        COLOR_QCOM_FormatYUV420SemiPlanar(0x7fa30c00),
        COLOR_FormatAndroidOpaque(0x7F000789);

        /**
         * Read directly by getColorFormat when comparing against the codec's advertised formats.
         */
        final int id;

        private ColorFormat(final int id) {
            this.id = id;
        }

        public static ColorFormat fromId(final int id) {
            for (final ColorFormat e : ColorFormat.values()) if (e.id == id) return e;
            return null;
        }

        /**
         * Unknown ids, e.g. vendor formats absent from this table, are logged as their decimal
         * value rather than null.
         */
        public static String toString(final int id) {
            ColorFormat val = fromId(id);
            return val == null ? "" + id : val.toString();
        }
    }
}
