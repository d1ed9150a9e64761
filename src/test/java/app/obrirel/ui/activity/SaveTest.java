package app.obrirel.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;
import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Save, save-and-play and the archive, from the recording a user starts on a camera that delivers 64x48 NV21 frames. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Globals.appContext = RuntimeEnvironment.getApplication();
        Globals.runMode = Globals.RunMode.RUN; // a finished HomeActivity left it FINISHING
        AppPreference.getInstance().clearAllData();
        // the device: one back camera whose parameters report a JPEG quality, with a 64x48 480P profile
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera device = Camera.open(0);
        device.getParameters().setJpegQuality(90);
        device.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(1, 0, 0, 0, 0, 0, 64, 48, 0, 0, 0, 0));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle(600); // the splash delay runs init(), which opens the camera
    }

    @After
    public void tearDown() {
        home.finish(); // onPause of a finishing activity ends the background threads
        controller.pause().stop().destroy();
    }

    /** Presses start and lets the camera deliver frames 70 ms apart. */
    private void record(int frames) throws Exception {
        Field f = HomeActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(home);
        home.findViewById(R.id.startButton).performClick();
        for (int k = 0; k < frames; k++) {
            byte[] nv21 = new byte[64 * 48 * 3 / 2];
            Arrays.fill(nv21, 0, 64 * 48, (byte) (16 + 2 * k));
            Arrays.fill(nv21, 64 * 48, nv21.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(70); // the app keeps its frame rate by System.currentTimeMillis, the real clock
            idle(70);
            if (k % 10 == 0) System.out.println("k " + k + " w " + Writer.getWriteCounter() + " r " + Writer.getReadCounter());
        }
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle(600); // past the save button's double-click guard
    }

    private static List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    /** Waits for the store thread and ffmpeg, running what they post to the main thread. */
    private static void awaitSaved(int count) throws Exception {
        for (int i = 0; i < 600 && (inserts().size() < count || ShadowToast.shownToastCount() == 0 && i < 20); i++) {
            Thread.sleep(50);
            idle(0);
        }
        Thread.sleep(100);
        idle(0);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private String text(int id) {
        return home.getString(id);
    }

    static String probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate,nb_read_frames", "-of", "csv=p=0", path).start();
        return new Scanner(p.getInputStream()).nextLine();
    }

    private File[] recorded() {
        File[] files = new File(Globals.getRecordedPath()).listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void aFreeUserSavesTheLastSecondsBeforeTheReplayPointOnceAsAnMp4InTheMediaStore() throws Exception {
        click(R.id.iv_save);
        assertEquals(text(R.string.warn_nothing_recorded_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        home.leftClick(2); // the archive, still empty
        assertEquals(text(R.string.no_file), title(ShadowAlertDialog.getLatestAlertDialog()));

        record(160); // 11 s; the replay runs 5 s behind
        click(R.id.iv_save);
        awaitSaved(1);

        File mp4 = new File(Globals.getRecordedPath(), "RR_01_" + DateUtils.getSimpleDate("dd MMM yy") + ".mp4");
        assertArrayEquals(new File[] {mp4}, recorded());
        System.out.println("PROBE " + probe(mp4.getPath()));
        android.database.Cursor c = home.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        System.out.println("COUNT " + c.getCount() + " " + Arrays.toString(c.getColumnNames()));
        c.moveToFirst();
        for (int i = 0; i < c.getColumnCount(); i++) if (c.getString(i) != null) System.out.println("COL " + c.getColumnName(i) + " = " + c.getString(i));
        System.out.println("PROBE2 " + probe(c.getString(c.getColumnIndex("_data"))));
        assertEquals("no saving toast for a free user", 0, ShadowToast.shownToastCount());
        assertTrue(AppPreference.getInstance().isFirstVideo());

        click(R.id.iv_save); // the free save is used up
        assertEquals(text(R.string.ttl_paid_user), title(ShadowAlertDialog.getLatestAlertDialog()));
        Thread.sleep(500);
        assertEquals(1, recorded().length);
    }
}
