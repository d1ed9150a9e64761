/*
 * Drives the home screen's recording under Robolectric with a shadow camera: record pushes
 * synthetic NV21 frames into the preview callback, and a save turns them into an mp4 and a media
 * store row. That work runs on real threads, so the helpers poll with Thread.sleep and idle the
 * main looper to run what those threads post. ffprobe reads the written file back so the tests can
 * check codec, frame size and length, and the media store query checks the row's columns. One test
 * follows a free user through the single free save and save-and-play. The other follows a paid
 * user through repeated saves, the busy guard and the archive.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.obrirel.ui.activity.HomeActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;
import app.obrirel.store.StoreContent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

/** Save, save-and-play and the archive, from the recording a user starts on a camera that delivers 64x48 NV21 frames. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        Globals.appContext = RuntimeEnvironment.getApplication();
        Globals.runMode = Globals.RunMode.RUN; // a finished HomeActivity left it FINISHING
        // Cleared preferences make each test start as a new free user, and the paid test changes
        // that itself.
        AppPreference.getInstance().clearAllData();
        // the device: one back camera whose parameters report a JPEG quality, with a 64x48 480P profile
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The camera is opened only to set its parameters. Releasing it leaves it free for the
        // activity to open in init().
        Camera device = Camera.open(0);
        device.getParameters().setJpegQuality(90);
        device.release();
        // The 64 and 48 here are the profile's frame width and height, and they match the frames
        // that record delivers.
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
        // The camera the activity opened is read from its private field, so the frames go to the
        // instance whose preview callback the app set.
        Field f = HomeActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(home);
        home.findViewById(R.id.startButton).performClick();
        for (int k = 0; k < frames; k++) {
            // A 64x48 NV21 frame is 4608 bytes: 3072 of luma, then 1536 of interleaved chroma.
            // Luma is set to 16 + 2k so that consecutive frames differ, and chroma 128 is neutral,
            // which makes the frames grey.
            byte[] nv21 = new byte[64 * 48 * 3 / 2];
            Arrays.fill(nv21, 0, 64 * 48, (byte) (16 + 2 * k));
            Arrays.fill(nv21, 64 * 48, nv21.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(70); // the app keeps its frame rate by System.currentTimeMillis, the real clock
            // The looper clock moves by the same 70 ms, so main-thread timers keep pace with the
            // real sleep.
            idle(70);
        }
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle(600); // past the save button's double-click guard
    }

    /**
     * Ordering by _id returns rows in insertion order, so the first row is the earliest save. The
     * projection fixes the column indexes the tests read: 0 path, 1 title, 2 resolution, 3 mime
     * type, 4 date taken.
     */
    private static Cursor mediaStore() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "title", "resolution", "mime_type", "datetaken"}, null, null, "_id");
    }

    /** Waits for the store thread and ffmpeg to register the clip, running what they post to the main thread. */
    private static void awaitSaved(int count) throws Exception {
        // Polls up to 600 times at 50 ms, about 30 s of real time. On timeout it returns anyway,
        // and the assertions that follow fail instead.
        for (int i = 0; i < 600 && mediaStore().getCount() < count; i++) {
            Thread.sleep(50);
            idle(0);
        }
        // The extra 200 ms and idle let the main thread run what the save posts once the row is
        // in, such as the toast that the paid test reads.
        Thread.sleep(200);
        idle(0);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private String text(int id) {
        return home.getString(id);
    }

    /**
     * With -count_frames, ffprobe decodes every frame to report the read count, and csv=p=0 drops
     * the section name, giving one line such as h264,64,48,14/1,70. Needs ffprobe on the path, and
     * Scanner throws if it prints nothing.
     */
    static String probe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate,nb_read_frames", "-of", "csv=p=0", path).start();
        return new Scanner(p.getInputStream()).nextLine();
    }

    private File[] recorded() {
        // listFiles returns null when the folder does not exist. Sorting by name puts RR_01 before
        // RR_02, and so on.
        File[] files = new File(Globals.getRecordedPath()).listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void aFreeUserSavesTheLastSecondsBeforeTheReplayPointOnceAsAnMp4InTheMediaStore() throws Exception {
        click(R.id.iv_save);
        // Saving before any frame has arrived shows the nothing-recorded dialog.
        assertEquals(text(R.string.warn_nothing_recorded_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        record(160); // 11 s; the replay runs 5 s behind
        click(R.id.iv_save);
        awaitSaved(1);

        String name = "RR_01_" + DateUtils.getSimpleDate("dd MMM yy");
        File mp4 = new File(Globals.getRecordedPath(), name + ".mp4");
        assertArrayEquals(new File[] {mp4}, recorded());
        String probe = probe(mp4.getPath()); // h264,64,48,<fps>/1,<frames>: the 5 s before the replay point
        // Splitting h264,64,48,14/1,70 on commas and slashes gives h264, 64, 48, 14, 1 and 70, so
        // p[3] is the rate and p[5] the frame count.
        String[] p = probe.split("[,/]");
        assertEquals("h264,64,48", probe.substring(0, 10));
        int fps = Integer.parseInt(p[3]), frames = Integer.parseInt(p[5]);
        // The frames must span between 4 and 6 seconds at the reported rate: at 14 fps that is 57
        // to 83 frames.
        assertTrue(probe, fps >= 8 && frames > 4 * fps && frames < 6 * fps);
        Cursor row = mediaStore();
        assertTrue(row.moveToFirst());
        assertEquals(name, row.getString(1));
        assertEquals("64x48", row.getString(2));
        assertEquals("video/mp4", row.getString(3));
        // datetaken is expected in milliseconds. A value in seconds would be decades off and fall
        // outside the 60 s window.
        assertTrue("taken now, in ms", Math.abs(System.currentTimeMillis() - row.getLong(4)) < 60000);
        assertEquals("the media store holds the clip", probe, probe(row.getString(0)));
        // After the free save, the first-video flag reads true.
        assertTrue(AppPreference.getInstance().isFirstVideo());

        click(R.id.iv_save); // the free save is used up
        assertEquals(text(R.string.ttl_paid_user), title(ShadowAlertDialog.getLatestAlertDialog()));
        // The sleep gives a background save time to appear, so a save that started anyway would
        // change the counts checked below.
        Thread.sleep(300);
        assertEquals(1, recorded().length);
        assertEquals(1, mediaStore().getCount());

        // Clearing the started activities lets the poll below see only the player that each
        // save-and-play starts.
        shadowOf(home).clearNextStartedActivities();
        for (int k = 0; k < 2; k++) { // save and play: the temporary clip is played, not kept
            home.findViewById(R.id.iv_see).performClick();
            Intent play = null;
            for (int i = 0; i < 600 && play == null; i++) {
                Thread.sleep(50);
                idle(0);
                play = shadowOf(home).getNextStartedActivity();
            }
            // Both sides go through File, so normalised paths are compared rather than raw
            // strings. Each time, the free user's clip is played from the temp folder as
            // tempfile.mp4.
            assertEquals(new File(Globals.getTempPath(), "tempfile.mp4").getPath(), new File(play.getStringExtra("path")).getPath());
        }
        Cursor rows = mediaStore();
        assertEquals("no copy of the temporary clip in the media store", 1, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals(name, rows.getString(1));
    }

    @Test
    public void aPaidUserSavesSeesItsToastPlaysTheClipAndFindsItInTheArchive() throws Exception {
        // A paid user whose first-video flag is already set.
        AppPreference.getInstance().setFreeUser(false);
        AppPreference.getInstance().setFirstVideo(true);
        // leftClick(2) opens the archive, which shows the no-file dialog while nothing is saved.
        home.leftClick(2); // the archive, still empty
        assertEquals(text(R.string.no_file), title(ShadowAlertDialog.getLatestAlertDialog()));

        record(160);
        click(R.id.iv_save);
        awaitSaved(1);
        String first = "RR_01_" + DateUtils.getSimpleDate("dd MMM yy") + ".mp4";
        // The toast names the saved file, and its second argument is "0.0" here.
        assertEquals(home.getString(R.string.file_saved, first, "0.0"), ShadowToast.getTextOfLatestToast());
        // Reading StoreContent.getUri() through the content resolver must give exactly the bytes
        // of the recorded file. The try block closes the stream.
        try (InputStream stored = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(StoreContent.getUri())) {
            assertArrayEquals("the media store reads back the clip", Files.readAllBytes(recorded()[0].toPath()), stored.readAllBytes());
        }

        // There is no idle between the two presses, so save-and-play arrives while this save is
        // still running and gets the busy dialog.
        home.findViewById(R.id.iv_save).performClick();
        home.findViewById(R.id.iv_see).performClick(); // while the first is still saving
        assertEquals(text(R.string.warn_savebusy_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        // awaitSaved(2) waits for that save, and idle(600) passes the double-click guard before
        // the next press.
        awaitSaved(2);
        idle(600);
        home.findViewById(R.id.iv_see).performClick(); // save and play
        awaitSaved(3);
        String third = "RR_03_" + DateUtils.getSimpleDate("dd MMM yy") + ".mp4";
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(FullscreenVlcPlayer.class.getName(), play.getComponent().getClassName());
        // A paid user's save-and-play plays the kept clip from the recorded folder, here the third
        // file, and not a temporary one.
        assertEquals(new File(Globals.getRecordedPath(), third).getPath(), play.getStringExtra("path"));
        assertEquals(3, recorded().length);

        // stopped, the left drawer's third item: the archive lists the clips and opens the one picked
        click(R.id.stopButton);
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // Clicks the icon inside the third row's view, built through the adapter's getView as the
        // list would build it.
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.iv_item_icon).performClick();
        AlertDialog archive = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.select_file), title(archive));
        // There is one item per recorded clip. Item 0 is the first by name, which matches
        // recorded()[0].
        assertEquals(3, shadowOf(archive).getItems().length);
        shadowOf(archive).clickOnItem(0);
        play = shadowOf(home).getNextStartedActivity();
        assertEquals(FullscreenVlcPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(recorded()[0].getPath(), new File(play.getStringExtra("path")).getPath());

        // the player opens on the saved clip, shows its length and moves through it
        ActivityController<FullscreenVlcPlayer> player = Robolectric.buildActivity(FullscreenVlcPlayer.class, play).setup();
        idle(1200);
        TextView end = player.get().findViewById(R.id.tv_end_time);
        TextView now = player.get().findViewById(R.id.tv_start_time);
        // A saved clip lasts about 5 s, so its end time reads 00:05, while 1.2 s in the clock
        // shows 00:01.
        assertEquals("00:05", end.getText().toString());
        assertEquals("00:01", now.getText().toString());
        player.pause().stop().destroy();
    }
}
