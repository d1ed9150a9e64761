/*
 * Drives the video player activity under Robolectric on a clip that ffmpeg generates for each
 * test, and reads the player's private media player and seek bar loop by reflection. open builds
 * the clip, sets the slow-motion preference and starts the activity. The first test is one
 * continuous session in which each step starts from the playback time the step before left. The
 * second test checks the slow-motion prompts and that the seek bar loop stops with the activity.
 * Playback time follows the main looper's clock, so idle calls stand in for waiting.
 */
package app.obrirel.ui.activity;

import static app.norvibex.widget.WheelViewTest.drag;
import static app.obrirel.ui.activity.HomeActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.norvibex.common.Globals;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.MediaPlayer;

/** FullscreenVlcPlayer on a 4 s clip: play, pause, speed, the seek bar's thumbs, the wheel and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<FullscreenVlcPlayer> controller;
    private FullscreenVlcPlayer player;

    /**
     * Needs ffmpeg on the path, since the assertion fails on a non-zero exit. The clip is 4 s of
     * test pattern at 10 frames per second, which is where the 00:04 end time comes from.
     * Preferences are cleared first, so only the slow-motion flag differs between the tests.
     */
    private void open(boolean slowMotion) throws Exception {
        Globals.appContext = RuntimeEnvironment.getApplication();
        AppPreference.getInstance().clearAllData();
        AppPreference.getInstance().setSlowMotion(slowMotion);
        File mp4 = new File(tmp.getRoot(), "clip.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=4:size=64x48:rate=10", mp4.getPath()).inheritIO().start().waitFor());
        controller = Robolectric.buildActivity(FullscreenVlcPlayer.class, new Intent().putExtra("path", mp4.getPath())).setup();
        player = controller.get();
        idle(1600); // the window's height is read after 1.5 s
    }

    /**
     * Reads a private field of the current player. A renamed field makes getDeclaredField throw
     * NoSuchFieldException and fails the test.
     */
    private Object field(String name) throws Exception {
        Field f = FullscreenVlcPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    private long time() throws Exception {
        return ((MediaPlayer) field("mMediaPlayer")).getTime();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * A down and an up at the same point 50 ms apart, dispatched straight to the view, so it sees
     * a plain tap and not a drag.
     */
    private void tap(int id) {
        long t = SystemClock.uptimeMillis();
        View view = player.findViewById(id);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Throws if no dialog has been shown yet, because the shadow of a null dialog cannot be read.
     */
    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void playsPausesOnATapStepsTheSpeedAndMovesByThumbsAndWheel() throws Exception {
        open(true);
        assertEquals("00:04", text(R.id.tv_end_time));
        // After 1600 ms the clock reads 00:01, because only whole seconds are shown.
        assertEquals("00:01", text(R.id.tv_start_time));
        assertEquals(1600, time(), 50);

        // Each click on the speed label moves one step down the cycle, and after 1/4 it wraps to
        // 1/1. Over 400 ms the clip advances by 400 times the rate: 1/3 gives about 132 ms, within
        // 5 ms.
        String[] steps = {"1/2", "1/3", "1/4", "1/1"};
        float[] rates = {0.5f, 0.33f, 0.25f, 1f};
        for (int i = 0; i < 4; i++) {
            player.findViewById(R.id.tv_speed).performClick();
            assertEquals(steps[i], text(R.id.tv_speed));
            long before = time();
            idle(400);
            assertEquals(400 * rates[i], time() - before, 5);
        }

        ImageView icon = player.findViewById(R.id.vlc_button_play_pause);
        tap(R.id.vlc_surface); // pause
        long paused = time();
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_action_play_over_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Within 2.1 s the icon fades, while the time stays where the pause left it.
        idle(2100);
        assertEquals("the icon fades", View.INVISIBLE, icon.getVisibility());
        assertEquals(paused, time());

        View bar = ((ViewGroup) player.findViewById(R.id.fl_seek_bar)).getChildAt(0);
        // The track is taken as inset by 12 dp at each end, so a time of t ms on the 4000 ms clip
        // lies at x = r + w * t / 4000, at half the bar's height.
        float r = 12 * bar.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r, y = bar.getHeight() / 2f;
        idle(200);
        drag(bar, r + w * time() / 4000f, y, r + w * 0.75f, y); // the mid thumb to 3/4
        assertEquals(3000, time(), 40);
        drag(bar, r + w * 0.75f, y, r + w * 0.75f, y); // a tap on the mid thumb leaves it there
        assertEquals(3000, time(), 40);
        drag(bar, r, y, r + w * 0.5f, y); // the min thumb to the middle
        // The expected 2040 ms is 51 steps of 40 ms, one step past the 2000 ms that the min thumb
        // now marks. The tolerance is one step.
        assertEquals((50 + 1) * 40, time(), 40);

        long before = time();
        idle(500); // the mid thumb follows the time: the wheel turns from there
        View wheel = player.findViewById(R.id.wheel);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 20, cy, 0));
        for (int i = 1; i <= 27; i++) { // two turns and a bit clockwise: two steps of the mid thumb
            // Each move advances 30 degrees. Because y grows downwards, a growing angle turns
            // clockwise on screen, and 27 moves make 810 degrees.
            double a = Math.toRadians(30 * i);
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    cx + 20 * (float) Math.cos(a), cy + 20 * (float) Math.sin(a), 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx + 20, cy, 0));
        // Checked exactly, with no tolerance: before = 2040 gives (51 + 2) * 40 = 2120 ms.
        assertEquals((before / 40 + 2) * 40, time());

        tap(R.id.vlc_surface); // resume and play to the end: it starts again from the min thumb
        assertEquals(R.drawable.ic_action_pause_over_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // From about 2120 ms at 1/1, the clip reaches 4000 ms after about 1880 ms. It then plays
        // the remaining 320 ms or so from the min thumb near 2000 ms, hence the window of 2000 to
        // 2400 ms.
        idle(2200);
        assertTrue("" + time(), time() >= 2000 && time() < 2400);

        player.findViewById(R.id.ll_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void slowMotionAndTheWheelAskToBuyWithoutIt() throws Exception {
        open(false);
        player.findViewById(R.id.tv_speed).performClick();
        // Without slow motion, the speed label does not step: it opens the slow-motion dialog and
        // stays at 1/1.
        assertEquals(player.getString(R.string.ttl_slow_motion), dialogTitle());
        assertEquals("1/1", text(R.id.tv_speed));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The first dialog is dismissed, so the isShowing check below can only pass on a dialog
        // that the wheel tap opened.
        tap(R.id.wheel);
        assertEquals(player.getString(R.string.ttl_slow_motion), dialogTitle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The activity goes through one more resume after a pause before it is torn down, and
        // afterwards no seek bar callback may still be pending.
        controller.pause().resume().pause().stop().destroy();
        assertFalse("the seek bar loop ends with the player", ((Handler) field("handlerSeekbar")).hasCallbacks((Runnable) field("runnableSeekbar")));
    }
}
