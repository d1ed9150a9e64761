/*
 * Registers two fake cameras and one camcorder profile through Robolectric shadows. It then clears
 * CameraHelper's static cache so that init reads them anew, and checks the labels, values,
 * rotation, qualities and size lookups that init builds from them. currentCamera is static and is
 * put back to 0 at the end, so later tests start on the back camera.
 */
package app.obrirel.imageutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import app.norvibex.common.Globals;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    /**
     * Registers a CameraInfo under the given id with its facing and sensor orientation; the
     * orientation comes back as the camera's rotation.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void initReadsEachCameraOnceAndLabelsItByFacing() throws Exception {
        Globals.appContext = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Only camera 0 gets a profile, 720P at 1280x720, so its quality list must hold that entry
        // alone.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(1, 0, 0, 0, 0, 0, 0, 0, 1280, 720, 0, 0));
        // Setting the cache to null forces init to rebuild from the shadows registered above
        // rather than reuse one left by an earlier test in the same process.
        Field cache = CameraHelper.class.getDeclaredField("cameraInfo"); // filled once per process
        cache.setAccessible(true);
        cache.set(null, null);

        assertTrue(CameraHelper.init());
        // The labels number cameras from 1, while the values keep the zero-based ids, e.g. value
        // "1" is labelled "Camera 2".
        assertArrayEquals(new String[] {"Camera 1, back facing", "Camera 2, front facing"}, CameraHelper.getCameraEntries());
        assertArrayEquals(new String[] {"0", "1"}, CameraHelper.getCameraEntryValues());
        CameraHelper.CameraInfo back = CameraHelper.getCameraInfo(0);
        assertEquals(90, back.getRotation());
        assertArrayEquals(new String[] {"720P HD Quality"}, back.getQualityEntries());
        assertEquals(240, back.getSizeFromString("320x240").height); // preview sizes stand in for video sizes
        assertEquals("another camera's size gives the preferred one", back.getPreferredSize(), back.getSizeFromString("1x1"));
        // Id 2 was never registered, so the lookup gives null rather than throwing.
        assertNull(CameraHelper.getCameraInfo(2));
        CameraHelper.currentCamera = 1;
        assertTrue(CameraHelper.getCameraFacing().isFacingFront());
        // Restores the static current camera so the next test does not start on the front one.
        CameraHelper.currentCamera = 0;
    }
}
