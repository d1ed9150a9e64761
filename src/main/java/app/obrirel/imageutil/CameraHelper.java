/*
 * Probes each camera once and caches, per camera id, its supported video sizes, preferred preview
 * size, facing, orientation and the camcorder quality profiles it has. The cache is a static array
 * filled lazily by init, which the lookups call first, and the static currentCamera picks which
 * entry the no-argument lookups use. CameraInfo turns its sizes and profiles into parallel label
 * and value string arrays, where the label at an index belongs with the value at the same index,
 * and it maps a stored value back to a size. The enums translate platform constants into labels
 * and back.
 */
package app.obrirel.imageutil;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import app.norvibex.common.Globals;
import app.norvibex.common.share.LLog;
import app.obrirel.R;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
    private static final String CLASSTAG = CameraHelper.class.getSimpleName();
    /**
     * Null until init runs; after that it has one slot per camera id, and a slot stays null for
     * any camera init did not reach.
     */
    private static CameraInfo[] cameraInfo = null;
    /**
     * Camera id the no-argument getters read; any value outside the cache range makes them see no
     * camera.
     */
    public static int currentCamera = 0;
    /**
     * Indent for the per-camera detail lines in the debug log.
     */
    private static final String FILLTAG = "       ";

    /**
     * Returns null rather than throwing for an id below zero or at or past the camera count.
     */
    public static CameraInfo getCameraInfo(int id) {
        if (cameraInfo == null) {
            init();
        }
        if (id >= 0 && id < cameraInfo.length) {
            return cameraInfo[id];
        } else {
            return null;
        }
    }

    public static CameraInfo getCameraInfo() {
        return getCameraInfo(currentCamera);
    }

    public static CameraFacing getCameraFacing() {
        CameraInfo cameraInfo = getCameraInfo(currentCamera);
        // Falls back to the front camera when no info exists for the current id.
        return (cameraInfo != null) ? cameraInfo.facing : CameraFacing.CAMERA_FACING_FRONT;
    }

    /**
     * Each label is the camera resource string followed directly by id plus one, a comma and the
     * facing label, so id 0 shows as number 1; slots with no info or an unknown facing stay null
     * in the result.
     */
    public static String[] getCameraEntries() {
        if (cameraInfo == null) {
            init();
        }
        String[] cameras = new String[cameraInfo.length];
        for (int i = 0; i < cameraInfo.length; i++) {
            if (cameraInfo[i] != null && cameraInfo[i].facing != null) {
                cameras[i] = Globals.appContext.getString(R.string.camera) +
                        (i + 1) + ", " + cameraInfo[i].facing.toString();
            }
        }
        return cameras;
    }

    /**
     * Values are the plain ids as strings, index for index with getCameraEntries, so a stored
     * value can be parsed back into an id for getCameraInfo.
     */
    public static String[] getCameraEntryValues() {
        if (cameraInfo == null) {
            init();
        }
        String[] cameras = new String[cameraInfo.length];
        for (int i = 0; i < cameraInfo.length; i++) {
            cameras[i] = ("" + i);
        }
        return cameras;
    }

    /**
     * Opens each camera in turn to read its parameters and releases it before the next. The array
     * is assigned before the loop, so if a camera fails to open the method returns false and later
     * calls treat the cache as filled, with that slot and all later ones left null.
     */
    public static boolean init() {
        if (cameraInfo != null) {
            // only initialize once
            return true;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        cameraInfo = new CameraInfo[numberOfCameras];
        Camera camera;
        for (int id = 0; id < numberOfCameras; id++) {
            LLog.d(Globals.TAG, CLASSTAG + " Camera " + id);

            // get info about camera capabilities
            Camera.CameraInfo cInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, cInfo);
            LLog.d(Globals.TAG, FILLTAG + "Camera orientation = " + cInfo.orientation);
            CameraFacing facing = CameraFacing.fromId(cInfo.facing);
            LLog.d(Globals.TAG, FILLTAG + "Camera facing = " + facing);

            // get supported video sizes
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                LLog.e(Globals.TAG, CLASSTAG + ".init: Could not start camera ", e);
                return false;
            }
            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> supportedSizes;
            // The platform reports null video sizes when a camera has no separate video size list,
            // so the preview sizes are used instead.
            supportedSizes = cameraParams.getSupportedVideoSizes();
            if (supportedSizes == null) {
                supportedSizes = cameraParams.getSupportedPreviewSizes();
            }

            // get preferred video size (for preview screen)
            Camera.Size preferredPreviewSize = cameraParams.getPreferredPreviewSizeForVideo();
            // A null preferred preview size falls back to the current preview size.
            if (preferredPreviewSize == null) {
                preferredPreviewSize = cameraParams.getPreviewSize();
            }

            LLog.d(Globals.TAG, FILLTAG + "Camera " + id + ", preview size = " + preferredPreviewSize.width + " x " + preferredPreviewSize.height);

            // get supported camera profiles
            List<Integer> profiles = new ArrayList<>();
            // The probe order, 480P, 720P, 1080P, high, QVGA, CIF and then low, is the order the
            // quality lists show; QCIF and the time lapse profiles are never added.
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
                profiles.add(CamcorderProfile.QUALITY_480P);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P)) {
                profiles.add(CamcorderProfile.QUALITY_720P);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) {
                profiles.add(CamcorderProfile.QUALITY_1080P);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) {
                profiles.add(CamcorderProfile.QUALITY_HIGH);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QVGA)) {
                profiles.add(CamcorderProfile.QUALITY_QVGA);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_CIF)) {
                profiles.add(CamcorderProfile.QUALITY_CIF);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_LOW)) {
                profiles.add(CamcorderProfile.QUALITY_LOW);
            }

            // The else branch is reached only when the preview sizes query also gave null; the
            // info then holds no size list.
            if (supportedSizes != null) {
                cameraInfo[id] = new CameraInfo(ImageSize.fromCameraSizes(supportedSizes), ImageSize.fromCameraSize(preferredPreviewSize), facing, cInfo.orientation, profiles.toArray(new Integer[0]));
            } else {
                cameraInfo[id] = new CameraInfo(null, ImageSize.fromCameraSize(preferredPreviewSize), facing, cInfo.orientation, profiles.toArray(new Integer[0]));
            }
            for (int qualityId : profiles) {
                LLog.d(Globals.TAG, FILLTAG + "Camera " + id + ", supported profile = " + Quality.fromInt(qualityId).toString());
            }

            // Releasing here frees this camera before the next one is opened.
            camera.release();
        }
        return true;
    }

    public enum CameraFacing {
        CAMERA_FACING_BACK(Camera.CameraInfo.CAMERA_FACING_BACK, R.string.back_facing_camera),
        CAMERA_FACING_FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT, R.string.front_facing_camera);
        final int id;
        final int labelId;

        CameraFacing(int id, int labelId) {
            this.id = id;
            this.labelId = labelId;
        }

        /**
         * Linear search by platform id; an id matching neither constant gives null.
         */
        public static CameraFacing fromId(int id) {
            for (CameraFacing cameraFacing : CameraFacing.values()) {
                if (cameraFacing.id == id) {
                    return cameraFacing;
                }
            }
            return null;
        }

        public boolean isFacingFront() {
            return this.equals(CameraFacing.CAMERA_FACING_FRONT);
        }

        public boolean isFacingBack() {
            return this.equals(CameraFacing.CAMERA_FACING_BACK);
        }

        @Override
        public String toString() {
            // Resolved from resources on each call, so the label follows the current
            // configuration.
            return Globals.appContext.getString(labelId);
        }
    }

    /**
     * Immutable per-camera record; the arrays are stored as given, not copied.
     */
    public static class CameraInfo {
        private final ImageSize[] sizes;
        private final int rotation;
        private final CameraFacing facing;
        private final ImageSize preferredSize;
        private final Integer[] profiles;


        public CameraInfo(ImageSize[] sizes, ImageSize preferredSize, CameraFacing facing, int rotation, Integer[] profiles) {
            this.sizes = sizes;
            this.rotation = rotation;
            this.facing = facing;
            this.preferredSize = preferredSize;
            this.profiles = profiles;
        }


        /**
         * Labels show width x height with spaces, such as 1280 x 720, while getSizeEntryValues
         * gives 1280x720 at the same index.
         */
        public String[] getSizeEntries() {
            int i = 0;
            String[] entries = new String[sizes.length];
            for (ImageSize imageSize : sizes) {
                entries[i] = imageSize.width + " x " + imageSize.height;
                i++;
            }
            return entries;
        }

        public String[] getSizeEntryValues() {
            int i = 0;
            String[] entries = new String[sizes.length];
            for (ImageSize imageSize : sizes) {
                entries[i] = imageSize.width + "x" + imageSize.height;
                i++;
            }
            return entries;
        }

        /**
         * Labels come from Quality.fromInt, so each profile id must belong to a Quality constant;
         * init only adds ids that do.
         */
        public String[] getQualityEntries() {
            int i = 0;
            String[] entries = new String[profiles.length];
            for (Integer profile : profiles) {
                entries[i] = Quality.fromInt(profile).toString();
                i++;
            }
            return entries;
        }

        /**
         * Values are the CamcorderProfile ids as decimal strings, index for index with
         * getQualityEntries.
         */
        public String[] getQualityEntryValues() {
            int i = 0;
            String[] entries = new String[profiles.length];
            for (Integer profile : profiles) {
                entries[i] = profile.toString();
                i++;
            }
            return entries;
        }

        /**
         * Returns null for an out-of-range index instead of throwing.
         */
        public ImageSize getSize(int index) {
            if (index >= 0 && index < this.sizes.length) {
                return this.sizes[index];
            }
            return null;
        }

        public int getRotation() {
            return rotation;
        }

        public CameraFacing getFacing() {
            return facing;
        }

        public ImageSize getPreferredSize() {
            return preferredSize;
        }

        public String getPreferredSizeString() {
            return (preferredSize == null) ? "640x480" : preferredSize.width + "x" + preferredSize.height;
        }

        public String sizeToString(ImageSize imSize) {
            return imSize.width + "x" + imSize.height;
        }

        /**
         * Matches the WxH form written by getSizeEntryValues. An unknown string, or no size list,
         * gives the preferred size, so 800x600 on a camera without that size returns the preferred
         * one.
         */
        public ImageSize getSizeFromString(String sizeString) {
            if (this.sizes != null) {
                for (ImageSize imageSize : sizes) {
                    if (sizeToString(imageSize).equals(sizeString)) {
                        return imageSize;
                    }
                }
            }
            return this.preferredSize;
        }

        public Integer[] getProfiles() {
            return this.profiles;
        }
    }

    public static class ImageSize {
        public final int width;
        public final int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static ImageSize fromCameraSize(Camera.Size size) {
            return new ImageSize(size.width, size.height);
        }

        /**
         * The array and list overloads build the same size-by-size copy, keeping the source order.
         */
        public static ImageSize[] fromCameraSizes(Camera.Size[] sizes) {
            ImageSize[] imSizes = new ImageSize[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                imSizes[i] = new ImageSize(sizes[i].width, sizes[i].height);
            }
            return imSizes;
        }

        public static ImageSize[] fromCameraSizes(List<Camera.Size> sizes) {
            ImageSize[] imSizes = new ImageSize[sizes.size()];
            for (int i = 0; i < sizes.size(); i++) {
                imSizes[i] = new ImageSize(sizes.get(i).width, sizes.get(i).height);
            }
            return imSizes;
        }
    }

    /**
     * Ties CamcorderProfile quality ids to readable labels; fromInt turns a stored id back into a
     * constant.
     */
    public enum Quality {
        QUALITY_LOW(CamcorderProfile.QUALITY_LOW, "Low quality"),
        QUALITY_HIGH(CamcorderProfile.QUALITY_HIGH, "High quality"),
        QUALITY_QCIF(CamcorderProfile.QUALITY_QCIF, "QCIF Quality"),
        QUALITY_CIF(CamcorderProfile.QUALITY_CIF, "CIF Quality"),
        QUALITY_480P(CamcorderProfile.QUALITY_480P, "480P Quality"),
        QUALITY_720P(CamcorderProfile.QUALITY_720P, "720P HD Quality"),
        QUALITY_1080P(CamcorderProfile.QUALITY_1080P, "1080P HD Quality"),
        QUALITY_QVGA(CamcorderProfile.QUALITY_QVGA, "QVGA Quality"),
        QUALITY_TIME_LAPSE_LOW(CamcorderProfile.QUALITY_TIME_LAPSE_LOW, "Low quality time lapse"),
        QUALITY_TIME_LAPSE_HIGH(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, "High quality time lapse"),
        QUALITY_TIME_LAPSE_QCIF(CamcorderProfile.QUALITY_TIME_LAPSE_QCIF, "QCIF quality time lapse"),
        QUALITY_TIME_LAPSE_CIF(CamcorderProfile.QUALITY_TIME_LAPSE_CIF, "CIF quality time lapse"),
        QUALITY_TIME_LAPSE_480P(CamcorderProfile.QUALITY_TIME_LAPSE_480P, "480P quality time lapse"),
        QUALITY_TIME_LAPSE_720P(CamcorderProfile.QUALITY_TIME_LAPSE_720P, "720P quality time lapse"),
        QUALITY_TIME_LAPSE_1080P(CamcorderProfile.QUALITY_TIME_LAPSE_1080P, "1080P quality time lapse"),
        QUALITY_TIME_LAPSE_QVGA(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA, "QVGA quality time lapse");

        private final int quality;
        private final String label;

        Quality(int quality, String label) {
            this.quality = quality;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        public int getQualityInt() {
            return quality;
        }

        /**
         * Returns the first constant with that platform value, or null when none matches.
         */
        public static Quality fromInt(int i) {
            for (Quality quality : Quality.values()) {
                if (quality.quality == i) {
                    return quality;
                }
            }
            return null;
        }
    }

    public enum CameraError {
        CAMERA_ERROR_SERVER_DIED(Camera.CAMERA_ERROR_SERVER_DIED),
        CAMERA_ERROR_SERVER_UNKNOWN(Camera.CAMERA_ERROR_UNKNOWN);

        private final int errorId;

        CameraError(int errorId) {
            this.errorId = errorId;
        }

        /**
         * Gives the enum constant's name for a known error id, else a synthetic name such as
         * CAMERA_ERROR_7 for an id matching neither constant.
         */
        public static String toString(int errorId) {
            for (CameraError cameraError : CameraError.values()) {
                if (cameraError.errorId == errorId) {
                    return cameraError.toString();
                }
            }
            return "CAMERA_ERROR_" + errorId;
        }
    }
}
