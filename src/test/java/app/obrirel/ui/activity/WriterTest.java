/*
 * Checks the frame ring behind the replay buffer: frames are written with 33 ms timestamps, and
 * the reader must stay at least one slot behind the writer, including after the ring wraps. It
 * also checks that rename saves the last second before the reader as numbered JPEGs, and that
 * ffmpeg can turn those into MP4 and AVI clips. The write helper and the grey reader let each
 * frame be recognised later by its brightness.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import app.norvibex.common.Globals;
import app.norvibex.common.shell.ShellExec;
import app.obrirel.ffmpeg.FfmpegHelper;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WriterTest {
    /**
     * Base time for frame timestamps; frame k is stamped start + k * 33, so times can be checked
     * exactly.
     */
    private long start;

    @Before
    public void setUp() {
        Globals.appContext = RuntimeEnvironment.getApplication();
        // Taken after the context is set and shared by every write in the test, so expected times
        // stay relative to it.
        start = System.currentTimeMillis();
    }

    /** Writes frames from..to-1 of a 30 fps take; frame k is a 16x16 grey of luma 16 + k % 200 (RGB 1.164 * k % 200). */
    private void write(int from, int to) throws Exception {
        for (int k = from; k < to; k++) {
            // NV21 at 16x16 needs 384 bytes: 256 luma bytes, then 128 interleaved chroma bytes.
            byte[] nv21 = new byte[16 * 16 * 3 / 2];
            Arrays.fill(nv21, 0, 256, (byte) (16 + k % 200));
            // Chroma 128 is neutral, so each frame is a pure grey set only by its luma.
            Arrays.fill(nv21, 256, nv21.length, (byte) 128);
            // No second argument is passed; frames are 33 ms apart, which gives the 30 fps the
            // rename and ffmpeg checks expect.
            Writer.write(new YuvImage(nv21, ImageFormat.NV21, 16, 16, null), null, start + k * 33L);
        }
    }

    /**
     * Reads the centre pixel; the frame is grey, so the green channel is enough.
     */
    private static int grey(Bitmap bitmap) {
        return Color.green(bitmap.getPixel(8, 8));
    }

    @Test
    public void ringWrapsAndKeepsTheReaderBehindTheWriter() throws Exception {
        Writer.setMaxCounter(0); // 1800 slots
        Writer.reset();
        write(0, 1);
        // One frame alone is the writer's newest, so the reader must wait for a second frame
        // before it gets the first.
        assertNull("the newest frame is not shown", Writer.getNext());
        write(1, 2);
        Writer.BitmapHolder first = Writer.getNext();
        assertEquals(start, first.time);
        assertEquals(16, first.bits.getWidth());
        assertNull(Writer.getNext());

        // Frame k sits in slot k + 1, so 1803 frames fill slots 1..1800 and then frames 1800..1802
        // land in slots 1..3.
        write(2, 1803); // wraps: slots 1..3 are overwritten, slot 4 is written next
        assertEquals(4, Writer.getWriteCounter());
        // Slot 4 is the writer's next slot, so the reader skips it and moves to slot 5, which
        // holds frame 4 (time start + 4 * 33).
        assertEquals("the reader is pushed to the oldest frame that survives", 5, Writer.getReadCounter());
        assertEquals(start + 4 * 33, Writer.getReadCounterTime());
        assertNull("the reader cannot step back onto the writer", Writer.getPrevious());
    }

    @Test
    public void renameSavesTheLastSecondsAsJpegsThatFfmpegMakesAVideoOf() throws Exception {
        Writer.setMaxCounter(1); // 1801 slots
        Writer.reset();
        write(0, 1821);
        // Slot s up to 20 now holds frame 1800 + s, so slot 10 is frame 1810; the writer is at
        // slot 21.
        Writer.getNext(1789); // the reader goes round to slot 10 (frame 1810), the writer is at 21
        assertEquals(10, Writer.getReadCounter());

        // the second before the reader spans slots 1781..1801 and 1..9: frames 1780..1809
        assertEquals(30, Writer.rename(1));
        String data = Globals.getDataPath();
        // Luma 16 + k % 200 decodes to about 1.164 * (k % 200); for frame 1780 that is 180 *
        // 1.164, about 209.5. The tolerance of 3 allows for JPEG loss.
        assertEquals(1780 % 200 * 1.164, grey(BitmapFactory.decodeFile(data + "RR_0001.jpg")), 3);
        assertEquals(1809 % 200 * 1.164, grey(BitmapFactory.decodeFile(data + "RR_0030.jpg")), 3);
        // Exactly 30 files are written: 21 from slots 1781..1801 and 9 from slots 1..9.
        assertFalse(new File(data + "RR_0031.jpg").exists());

        // A final array lets the anonymous callback update the counts: output lines, the tag
        // reported on completion, and the exit value.
        final int[] done = new int[3];
        FfmpegHelper ffmpeg = new FfmpegHelper(new ShellExec.ShellCallback() {
            public void shellOut(String shellLine) {
                done[0]++;
            }

            public void processComplete(int tag, String commandLine, int exitValue) {
                done[1] = tag;
                done[2] = exitValue;
            }
        });
        File mp4 = new File(Globals.getTempPath(), "clip.mp4");
        // The call returns 0 on success, and its last argument comes back as the tag in
        // processComplete.
        assertEquals(0, ffmpeg.compressJpeg2Mpeg(30, data + "RR_%04d.jpg", mp4.getPath(), 7));
        assertEquals(7, done[1]);
        assertEquals(0, done[2]);
        assertTrue("ffmpeg's output lines reach the callback", done[0] > 0);
        assertEquals("h264,16,16,30/1,30", SaveTest.probe(mp4.getPath()));
        File avi = new File(Globals.getTempPath(), "clip.avi");
        assertEquals(0, ffmpeg.compressJpeg2Avi(30, data + "RR_%04d.jpg", avi.getPath(), 8));
        assertEquals("mjpeg,16,16,30/1,30", SaveTest.probe(avi.getPath()));

        // delete removes the saved JPEGs from the data path.
        Writer.delete();
        assertFalse(new File(data + "RR_0001.jpg").exists());
    }
}
