/*
 * Plays a 2 s, 10 fps test video made by ffmpeg through MediaPlayer and checks the results against
 * Robolectric's main looper clock. Playback time follows the set rate, pause holds the time, and
 * reaching the end gives exactly one EndReached event. A file that cannot be read does not play.
 * ffmpeg must be on the PATH for the test to run.
 */
package org.videolan.libvlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle(long ms) {
        // Advancing the main looper's clock is what moves playback time in these checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAFileAtItsRateAndReachesItsEnd() throws Exception {
        File mp4 = new File(tmp.getRoot(), "out.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=64x48:rate=10", mp4.getPath()).inheritIO().start();
        // A nonzero exit code means no video was written, so the test stops here.
        assertEquals(0, ffmpeg.waitFor());

        LibVLC libVLC = new LibVLC(new ArrayList<String>());
        MediaPlayer player = new MediaPlayer(libVLC);
        final List<Integer> events = new ArrayList<Integer>();
        player.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                events.add(event.type);
            }
        });
        player.setMedia(new Media(libVLC, mp4.getPath()));
        // At rate 0.5, 1000 ms of looper time is 500 ms of media, which is position 500 / 2000 =
        // 0.25.
        player.setRate(0.5f);
        player.play();
        assertTrue(player.isPlaying());
        idle(1000);
        assertEquals(500, player.getTime());
        assertEquals(0.25f, player.getPosition(), 0.001f);

        // Back at rate 1, 500 ms more brings the time from 500 to 1000.
        player.setRate(1f);
        idle(500);
        assertEquals(1000, player.getTime());
        player.pause();
        idle(1000);
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getTime());
        // Playing, changing the rate and pausing send no events; only the end does.
        assertTrue(events.isEmpty());

        player.play();
        // 1100 ms is more than the 1000 ms left, so playback passes the end: time stops at 2000,
        // position at 1, and playing is false.
        idle(1100);
        assertFalse(player.isPlaying());
        assertEquals(2000, player.getTime());
        assertEquals(1f, player.getPosition(), 0f);
        assertEquals(List.of(MediaPlayer.Event.EndReached), events);

        // a file ffprobe cannot read has length 0 and does not play
        File bad = tmp.newFile("bad.mp4");
        try (FileWriter w = new FileWriter(bad)) {
            w.write("not a video");
        }
        // Reusing the same player for the bad file shows that play leaves it stopped with position
        // 0.
        player.setMedia(new Media(libVLC, bad.getPath()));
        player.play();
        assertFalse(player.isPlaying());
        assertEquals(0f, player.getPosition(), 0f);
    }
}
