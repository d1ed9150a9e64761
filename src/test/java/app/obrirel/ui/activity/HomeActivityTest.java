/*
 * Drives HomeActivity end to end on two simulated cameras. setUp registers the cameras and their
 * 480P profiles, clears the per-process camera cache and starts the activity. Each test then
 * clicks buttons and drawer rows, sets preferences, feeds frames through the camera shadow and
 * checks views, private fields read by reflection, and Writer's static counters. Each frame
 * carries its index in its luma, so a shown picture tells which frame it came from. tearDown
 * finishes the activity before destroying it, so its threads and watchdog stop before the next
 * test.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.norvibex.common.Globals;
import app.obrirel.R;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.settings.PreferenceHelper;
import app.obrirel.imageutil.CameraHelper;
import app.obrirel.imageutil.ImageHelper;
import app.obrirel.preferences.AppPreference;
import app.obrirel.preferences.PreferencesActivity;
import app.obrirel.preferences.VideoPreferenceFragment;
import app.obrirel.shadows.ShadowDeviceGeocoder;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * HomeActivity on Robolectric's camera: the test feeds NV21 preview frames to the preview callback
 * the activity sets, as the device does, and reads the pictures back from jpegview. The app's own
 * classes read the real clock (Robolectric rewrites only the framework's), so frames are fed in real
 * time and the main looper is idled for the work posted to it (watchdog checks, SleepAndWake).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * W × H is the 480P profile's size and the preview size the activity picks. DELAY is the
     * default recording delay in ms, which the progress bar must take as its maximum.
     */
    static final int W = 160, H = 120, DELAY = 5000;
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    /** A camera of the device: preview sizes, frame rates and JPEG quality as a phone reports them; 480P is W x H. */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The profile's 30 fps and W × H size are what the quality preference resolves to. The
        // ring size checked in settingsChangesReachTheRecorder is computed from this 30.
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 0, 0, 0, 30, W, H, 0, 0, 0, 0));
        Camera device = Camera.open(id);
        Camera.Parameters params = device.getParameters(); // the device's parameters, shared by each open
        // Set on the device's parameters, so the activity's own open of the same id later sees
        // quality 90.
        params.setJpegQuality(90);
        params.set("preview-fps-range-values", "(10000,30000)");
        // Released so the activity can open the camera itself.
        device.release();
    }

    @Before
    public void setUp() throws Exception {
        Globals.appContext = RuntimeEnvironment.getApplication();
        Globals.runMode = Globals.RunMode.RUN; // as at a process start: a finished HomeActivity leaves FINISHING
        // Every test starts from empty preferences, which makes the user a free user, as the right
        // drawer test relies on.
        AppPreference.getInstance().clearAllData();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Clears the static camera info cache, so the cameras registered just above are read
        // rather than those of an earlier test.
        Field cache = CameraHelper.class.getDeclaredField("cameraInfo"); // read once per process
        cache.setAccessible(true);
        cache.set(null, null);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle(1000); // init runs 500 ms after the start
    }

    @After
    public void tearDown() {
        home.finish(); // the app's own end: threads stop, the watchdog ends
        // The lifecycle then runs down to destroy, and the looper is idled so callbacks posted
        // during shutdown run before the next test.
        controller.pause().stop().destroy();
        idle(100);
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span. App threads on
     * the real clock are not moved by it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads a private field of the current home by reflection; a renamed field makes it throw
     * NoSuchFieldException.
     */
    Object field(String name) throws Exception {
        Field field = HomeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(home);
    }

    Camera camera() throws Exception {
        return (Camera) field("camera");
    }

    /** Frame i: the left half black, the right half grey of luma 16 + 2i. */
    static byte[] frame(int i) {
        // NV21 layout: W × H luma bytes, then W × H / 2 interleaved chroma bytes, 28800 in all at
        // 160 × 120.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            Arrays.fill(nv21, y * W, y * W + W / 2, (byte) 16);
            // For i = 10 the right half gets luma 36. i must stay below 120 to fit a byte; the
            // tests go up to 84, which gives luma 184.
            Arrays.fill(nv21, y * W + W / 2, y * W + W, (byte) (16 + 2 * i));
        }
        // Chroma 128 is neutral, so the decoded picture has no colour.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    Bitmap shown() {
        Object drawable = ((ImageView) home.findViewById(R.id.jpegview)).getDrawable();
        // Null whenever jpegview holds no BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    View view(int id) {
        return home.findViewById(id);
    }

    void clickDrawer(int listId, int position) {
        ListView list = (ListView) view(listId);
        // Builds a fresh row view from the adapter and clicks its icon, so the row's listener runs
        // without the list being laid out. The idle then runs what the click posted.
        list.getAdapter().getView(position, null, list).findViewById(R.id.iv_item_icon).performClick();
        idle(100);
    }

    static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Casting assumes the latest dialog is an AlertDialog; a dismissed dialog gives null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void opensWithWelcomeDrawersAndThePreviewOnTheCamera() throws Exception {
        DrawerLayout drawers = (DrawerLayout) view(R.id.drawer_layout);
        // 40 steps of 16 ms, about 640 ms, let the drawers' opening animation settle, since
        // computeScroll advances it one step at a time.
        for (int i = 0; i < 40; i++) {
            drawers.computeScroll();
            idle(16);
        }
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT) && drawers.isDrawerOpen(Gravity.RIGHT));
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals("the size of the quality preference's profile", W + "x" + H, size.width + "x" + size.height);
        List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // The activity queues 8 preview buffers, each 28800 bytes, the NV21 size of one W × H
        // frame.
        assertEquals(8, buffers.size());
        assertEquals(W * H * 3 / 2, buffers.get(0).length);
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
        assertEquals(View.GONE, view(R.id.stopButton).getVisibility());
    }

    @Test
    public void recordsEachFrameAndShowsItAfterTheDelayUntilStop() throws Exception {
        view(R.id.startButton).performClick();
        idle(10);
        assertEquals(HomeActivity.ViewState.RECORDING, HomeActivity.viewState);
        assertEquals(View.VISIBLE, view(R.id.stopButton).getVisibility());
        ShadowCamera camera = shadowOf(camera());
        long start = home.recordStart; // the app reads the real clock (Robolectric leaves app classes as they are)
        // 85 frames at 90 ms or more each span over 7.6 s, past the 5 s delay plus the 1.5 s
        // margin, so many frames are checked after the delay.
        long[] written = new long[85];
        int shown = 0, countdown = 0;
        for (int i = 0; i < written.length; i++) {
            // A real sleep, because the app reads the real clock; it paces the feed at one frame
            // per 90 ms or more.
            Thread.sleep(90);
            idle(10); // the watchdog's checks
            written[i] = System.currentTimeMillis();
            camera.invokePreviewCallback(frame(i));
            ProgressBar bar = (ProgressBar) view(R.id.progressBar);
            // The bar is checked only until 200 ms before the delay ends, while it must still run.
            // Its progress only rises and never passes the real time elapsed since the start.
            if (written[i] - start < DELAY - 200 && bar.getVisibility() == View.VISIBLE) {
                assertEquals(DELAY, bar.getMax());
                assertTrue(bar.getProgress() >= countdown && bar.getProgress() <= written[i] - start);
                countdown = bar.getProgress();
            }
            Bitmap picture = shown();
            if (written[i] - start > DELAY + 1500 && picture != null) { // the frames of the countdown are played slower till then
                // Turned by the back camera's 90°, the 160 × 120 frame shows as 120 × 160, with
                // its left half on top.
                assertEquals("turned as the display shows it", H + "x" + W, picture.getWidth() + "x" + picture.getHeight());
                // Pixel (60, 40) lies in the top half, which came from the black left half. The
                // tolerance of 4 allows for JPEG.
                assertEquals("the left half on top", 0, Color.green(picture.getPixel(H / 2, W / 4)), 4);
                // Recovers the frame index from the grey half. Luma 16 + 2k decodes to green of
                // about 2k × 1.164: frame 10 gives about 23, and 23 / 2.328 rounds back to 10.
                int k = Math.round(Color.green(picture.getPixel(H / 2, 3 * W / 4)) / (2 * 1.164f));
                long lag = written[i] - written[k];
                // The shown frame must be at least DELAY old and at most 700 ms older, the slack
                // for the feed's pacing and the encoding.
                assertTrue("frame " + k + " shown " + lag + " ms after it was written", lag >= DELAY && lag < DELAY + 700);
                shown++;
            }
        }
        // At least half of the 5000 ms delay must have been seen counting down on the bar.
        assertTrue("the bar counted the delay down", countdown > DELAY / 2);
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertTrue(shown > 10);
        assertTrue(((TextView) view(R.id.tv_time)).getText().toString().endsWith("fps"));

        Thread.sleep(300); // the last frames reach the ring
        view(R.id.stopButton).performClick();
        idle(10);
        assertEquals(HomeActivity.ViewState.STOPPED, HomeActivity.viewState);
        assertEquals("the ring is reset", 1, Writer.getWriteCounter());
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
    }

    @Test
    public void leftDrawerFlipsMirrorsListsTheArchiveAndOpensSettings() throws Exception {
        // Row 0 switches to camera 1, the front camera registered with orientation 270.
        clickDrawer(R.id.left_drawer, 0);
        assertEquals("1", PreferenceHelper.getPrefs().getString("camera_preference", null));
        assertEquals(1, CameraHelper.currentCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals("the front camera's preview is shown mirrored", -1f, view(R.id.cameratexture).getScaleX(), 0);
        assertEquals(ImageHelper.ConvertMode.DEFAULT270, field("convertMode"));

        // Row 1 toggles mirroring. On the front camera this cancels the preview's flip back to 1
        // and changes the convert mode to MIRROR270.
        clickDrawer(R.id.left_drawer, 1);
        assertTrue(PreferenceHelper.get("mirror_preference", false));
        assertEquals(1f, view(R.id.cameratexture).getScaleX(), 0);
        assertEquals(ImageHelper.ConvertMode.MIRROR270, field("convertMode"));

        // Only names in the app's clip pattern are listed, so other.mp4 in the same folder must
        // not appear.
        File clip = new File(Globals.getRecordedPath(), "RR_01_1 Jan 26.mp4");
        assertTrue(clip.createNewFile() && new File(Globals.getRecordedPath(), "other.mp4").createNewFile());
        clickDrawer(R.id.left_drawer, 2);
        AlertDialog archive = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(clip.getName()), Arrays.asList(shadowOf(archive).getItems()));
        shadowOf(archive).clickOnItem(0);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(FullscreenVlcPlayer.class.getName(), player.getComponent().getClassName());
        // Compared as canonical files, so relative and absolute forms of the same path match.
        assertEquals(clip.getCanonicalFile(), new File(player.getStringExtra("path")).getCanonicalFile());

        // Row 3 opens the settings on the video preference fragment.
        clickDrawer(R.id.left_drawer, 3);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(VideoPreferenceFragment.class.getName(), settings.getStringExtra(":android:show_fragment"));
    }

    @Test
    public void rightDrawerGivesPaidDialogsOrThemAndTogglesPreviewAndLocation() throws Exception {
        // Titles by row: rows 0 and 1 share the paid-user title, row 2 shows no dialog, and row 3
        // has the GPS title.
        int[] titles = {R.string.ttl_paid_user, R.string.ttl_paid_user, 0, R.string.ttl_gps};
        for (int i : new int[] {0, 1, 3}) {
            clickDrawer(R.id.right_drawer, i);
            assertEquals("a free user is asked to pay", home.getString(titles[i]), dialogTitle());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // With a paid user and GPS granted, rows 0 and 1 now open their wheel dialogs.
        AppPreference.getInstance().setFreeUser(false);
        AppPreference.getInstance().setGps(true);
        for (int i : new int[] {0, 1}) {
            clickDrawer(R.id.right_drawer, i);
            assertNotNull("the delay or length wheel", ShadowDialog.getLatestDialog().findViewById(R.id.timewheel_wheel));
            ShadowDialog.getLatestDialog().dismiss();
        }

        ListView right = (ListView) view(R.id.right_drawer);
        // Row 2 toggles the preview preference; the row is rebuilt from the adapter to read its
        // label and icon.
        clickDrawer(R.id.right_drawer, 2);
        assertTrue(PreferenceHelper.get("preview_preference", false));
        View row = right.getAdapter().getView(2, null, right);
        assertEquals("on", ((TextView) row.findViewById(R.id.tv_on_off)).getText().toString());
        assertEquals(R.drawable.ic_preview_on, shadowOf(((ImageView) row.findViewById(R.id.iv_item_icon)).getDrawable()).getCreatedFromResId());
        clickDrawer(R.id.right_drawer, 2);
        assertEquals("off", ((TextView) right.getAdapter().getView(2, null, right).findViewById(R.id.tv_on_off)).getText().toString());

        // Row 3 toggles GPS, which also switches Writer's static ADDTEXT flag.
        clickDrawer(R.id.right_drawer, 3);
        assertTrue(PreferenceHelper.get("gps_preference", false));
        assertTrue("Writer draws the GPS lines", Writer.ADDTEXT);
        row = right.getAdapter().getView(3, null, right);
        assertEquals("on", ((TextView) row.findViewById(R.id.tv_on_off)).getText().toString());
        assertEquals(R.drawable.ic_location_on, shadowOf(((ImageView) row.findViewById(R.id.iv_item_icon)).getDrawable()).getCreatedFromResId());
        clickDrawer(R.id.right_drawer, 3);
        assertFalse(Writer.ADDTEXT);
    }

    @Test
    public void gpsLinesInSiOrImperialAreDrawnOnTheFramesOfANewQuality() throws Exception {
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceHelper.set("gps_preference", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(-4.9);
        // 10 m/s is shown as 36.0 km/h (× 3.6), and later as 22.4 mph (× 2.237).
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        // The fix's elapsed time follows the framework clock, which idle advances.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        idle(10);
        String[] lines = (String[]) field("gpsText");
        assertEquals("36.0 km/h", lines[0]);
        // Four decimals with a hemisphere letter; the negative longitude becomes W.
        assertEquals("N 52.3700 W 4.9000", lines[1]);
        assertEquals(TimeUtil.formatTime(fix.getTime(), "dd-MM-yyyy HH:mm:ss"), lines[2]);
        // With unit_preference false, the next fix, a second later on the looper clock, brings the
        // speed line in mph.
        PreferenceHelper.set("unit_preference", false);
        idle(1000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // a second later
        shadowOf(manager).simulateLocation(fix);
        idle(10);
        assertEquals("22.4 mph", lines[0]);

        // 720P from the settings: the device gives the TextureView a new surface when the activity shows again
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, 0, 0, 0, 30, 640, 480, 0, 0, 0, 0));
        PreferenceHelper.set("quality_preference", "" + CamcorderProfile.QUALITY_720P);
        // No surface is passed; the activity reopens the camera at the new quality's size, 640
        // wide.
        home.onSurfaceTextureDestroyed(null);
        home.onSurfaceTextureAvailable(null, 480, 640);
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        Writer.IS_CONNECTION_ON = false; // no address known: the speed and position lines are left off
        view(R.id.startButton).performClick();
        ShadowCamera camera = shadowOf(camera());
        byte[] gray = new byte[640 * 480 * 3 / 2]; // a dark gray picture, Y 100, no colour
        Arrays.fill(gray, (byte) 100);
        Arrays.fill(gray, 640 * 480, gray.length, (byte) 128);
        Bitmap picture = null;
        // Up to 30 tries 60 ms apart; the loop stops at the first picture jpegview shows.
        for (int i = 0; i < 30 && picture == null; i++) {
            Thread.sleep(60);
            camera.invokePreviewCallback(gray);
            picture = shown();
        }
        // 480 wide: the 640 × 480 frame turned by 90°.
        assertEquals(480, picture.getWidth());
        int white = 0, pictured = 0;
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                int red = Color.red(picture.getPixel(x, y));
                // Red above 200 is the white text. Red near 98 is the fed grey: luma 100 decodes
                // as (100 - 16) × 1.164 ≈ 98.
                if (red > 200) {
                    // 640 - 150 = 490, so text pixels must lie between rows 460 and 500.
                    assertTrue("the time line is drawn 150 px above the bottom", y > 460 && y < 500);
                    white++;
                } else if (Math.abs(red - 98) < 10) {
                    pictured++;
                }
            }
        }
        assertTrue(white > 50);
        // More than 90% of the 307200 pixels must keep the fed grey.
        assertTrue("the fed picture is kept around the text", pictured > 640 * 480 * 9 / 10);

        // when recording starts again, the Geocoder's address replaces the position line
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Dam 1");
        address.setAddressLine(1, "Amsterdam");
        // Every Geocoder now returns this one address. The finally block puts null back, so later
        // tests see a failing service again.
        ShadowDeviceGeocoder.addresses = Collections.singletonList(address);
        try {
            idle(600);
            view(R.id.stopButton).performClick();
            idle(600);
            view(R.id.startButton).performClick();
            // The line is filled off the main looper, so the test polls in real time for up to 2
            // s.
            for (int i = 0; i < 100 && !"Dam 1, Amsterdam".equals(lines[1]); i++) {
                Thread.sleep(20);
            }
            // The two address lines are joined with a comma and a space into the position line.
            assertEquals("Dam 1, Amsterdam", lines[1]);
            assertTrue(Writer.IS_CONNECTION_ON);
        } finally {
            ShadowDeviceGeocoder.addresses = null;
        }
    }

    @Test
    public void framesAreRecordedOnlyWhileRecordingAndAtMostMaxFps() throws Exception {
        ShadowCamera camera = shadowOf(camera());
        // Three distinct arrays, so each one can be found again among the returned buffers.
        byte[] stopped = frame(1), first = frame(2), tooSoon = frame(3);
        // Fed before recording starts, so it must not be written.
        camera.invokePreviewCallback(stopped);
        view(R.id.startButton).performClick();
        // Taken after the start, so only frames written from here on count.
        int counter = Writer.getWriteCounter();
        // 60 ms after the start lets the first frame pass; the next one, fed at once, is dropped.
        Thread.sleep(60);
        camera.invokePreviewCallback(first);
        camera.invokePreviewCallback(tooSoon); // within 1000 / maxFps ms
        // 8 buffers were queued at setup. The loop waits up to 2 s for the three fed ones to come
        // back, making 11.
        for (int i = 0; i < 100 && camera.getAddedCallbackBuffers().size() < 11; i++) {
            Thread.sleep(20);
        }
        // Extra time for the write of the one accepted frame to land.
        Thread.sleep(100);
        assertEquals("one frame written", counter + 1, Writer.getWriteCounter());
        List<byte[]> back = camera.getAddedCallbackBuffers().subList(8, 11); // each buffer goes back to the camera
        assertTrue(back.contains(stopped) && back.contains(tooSoon) && back.contains(first));
    }

    @Test
    public void settingsChangesReachTheRecorder() throws Exception {
        view(R.id.startButton).performClick();
        // Changed while recording: the delay label follows it and recording goes on.
        PreferenceHelper.set("delay_preference", 8000);
        idle(10);
        assertEquals("8s", ((TextView) view(R.id.tv_delay)).getText().toString());
        assertEquals("recording goes on with the new delay", HomeActivity.ViewState.RECORDING, HomeActivity.viewState);
        PreferenceHelper.set("videolength_preference", 10000);
        // At the profile's 30 fps: 10 s × 30 = 300, plus 8 s × 30 = 240, plus 1800, gives 2340.
        assertEquals("ring of length + delay at 30 fps, + 1800", 10 * 30 + 8 * 30 + 1800, Writer.getMaxCounter());
        ListView right = (ListView) view(R.id.right_drawer);
        assertEquals("8s", ((TextView) right.getAdapter().getView(0, null, right).findViewById(R.id.tv_on_off)).getText().toString());
        assertEquals("10s", ((TextView) right.getAdapter().getView(1, null, right).findViewById(R.id.tv_on_off)).getText().toString());
        PreferenceHelper.set("mirror_preference", true);
        assertEquals("the back camera's preview mirrored", -1f, view(R.id.cameratexture).getScaleX(), 0);
        PreferenceHelper.set("camera_preference", "1");
        assertEquals(1, CameraHelper.currentCamera);
        PreferenceHelper.set("mpeg_preference", false);
        assertEquals(false, field("isMpeg"));
        PreferenceHelper.set("jpegquality_preference", "80");
        assertEquals(80, Writer.jpegQuality);
        PreferenceHelper.set("jpegquality_preference", "50");
    }

    @Test
    public void aRotationLeavesNothingOfTheOldActivityAtWork() throws Exception {
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Taken from the old activity before recreate, to check afterwards that they stop or stay
        // untouched.
        Thread runner = (Thread) field("backgroundRunner");
        String[] lines = (String[]) field("gpsText");
        View preview = view(R.id.cameratexture);
        controller.recreate();
        home = controller.get();
        idle(1100); // the new one's init
        // Waits up to 1 s for the old fps thread to end.
        runner.join(1000);
        assertFalse("the old fps counter ends", runner.isAlive());
        // Exactly one 1 s GPS request, so the old activity's request is gone and the new one was
        // added once.
        assertEquals("one GPS listener of 1 s", 1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .filter(r -> r.getIntervalMillis() == 1000).count());
        // An empty line in the old activity's array stays empty only if nothing of the old
        // activity still writes to it.
        lines[2] = "";
        Thread.sleep(300);
        idle(10);
        assertEquals("the watchdog checks the new one only", "", lines[2]);
        PreferenceHelper.set("mirror_preference", true);
        // The old preview view keeps 1, while the new activity's preview flips to -1.
        assertEquals("settings reach the new one only", 1f, preview.getScaleX(), 0);
        assertEquals(-1f, view(R.id.cameratexture).getScaleX(), 0);
    }

    @Test
    public void backAsksToCloseAndNoKeepsRecording() {
        view(R.id.startButton).performClick();
        home.onBackPressed();
        AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.txt_close), shadowOf(close).getTitle().toString());
        // The negative button dismisses the dialog and leaves recording on.
        close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(close.isShowing());
        assertEquals(HomeActivity.ViewState.RECORDING, HomeActivity.viewState);
    }
}
