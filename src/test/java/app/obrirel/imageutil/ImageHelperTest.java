/*
 * Checks ImageHelper's NV21 rotation and its YUV-to-ARGB decoding on tiny frames. turn feeds a 4x2
 * frame whose luma bytes equal their own index and whose two chroma pairs are distinct, so each
 * expected array shows exactly where every byte lands. decodeYUV is checked first against fixed
 * colours and then against Writer.decodeYUV420SP on a seeded random frame.
 */
package app.obrirel.imageutil;

import static org.junit.Assert.assertArrayEquals;

import app.obrirel.imageutil.ImageHelper.ConvertMode;
import app.obrirel.ui.activity.Writer;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, like every test that touches ImageHelper: its native library binds to one class loader.
@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
    /**
     * Four distinct values, so a swapped pair or a swapped V and U shows up; A,a belongs to the
     * left 2x2 block and B,b to the right.
     */
    private static final int A = 100, a = 101, B = 110, b = 111; // V,U pairs

    /** A 4x2 NV21 frame: luma 0..7 row by row, then the V,U pairs of the left and right 2x2 blocks. */
    private static byte[] turn(ConvertMode mode) {
        byte[] src = {0, 1, 2, 3, 4, 5, 6, 7, A, a, B, b};
        byte[] dst = new byte[src.length];
        // dst has the source length: 4*2 luma plus 4 chroma is 12 bytes, and a 90 degree turn to
        // 2x4 keeps that count.
        ImageHelper.nv21Rotate(src, dst, 4, 2, mode);
        return dst;
    }

    @Test
    public void eachModeTurnsClockwiseThenMirrorsAndKeepsChromaPairs() {
        // DEFAULT writes nothing into dst, so it stays all zero.
        assertArrayEquals(new byte[12], turn(ConvertMode.DEFAULT));
        assertArrayEquals(new byte[] {3, 2, 1, 0, 7, 6, 5, 4, B, b, A, a}, turn(ConvertMode.MIRROR));
        // Clockwise to 2x4: the first row is bottom-left then top-left, 4 then 0, and the left
        // block becomes the top one, so A,a comes first.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, A, a, B, b}, turn(ConvertMode.DEFAULT90));
        assertArrayEquals(new byte[] {0, 4, 1, 5, 2, 6, 3, 7, A, a, B, b}, turn(ConvertMode.MIRROR90));
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, B, b, A, a}, turn(ConvertMode.DEFAULT180));
        assertArrayEquals(new byte[] {4, 5, 6, 7, 0, 1, 2, 3, A, a, B, b}, turn(ConvertMode.MIRROR180));
        // A 270 degree turn puts the right column on top, 3 then 7, so the right block's pair B,b
        // leads.
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, B, b, A, a}, turn(ConvertMode.DEFAULT270));
        assertArrayEquals(new byte[] {7, 3, 6, 2, 5, 1, 4, 0, B, b, A, a}, turn(ConvertMode.MIRROR270));
    }

    @Test
    public void decodeYuvGivesArgbAsWritersDecoder() {
        // black, white (Y 235), then BT.601 red (Y 81, U 90, V 240) over the right 2x2 block
        byte[] yuv = {16, (byte) 235, 81, 81, 16, (byte) 235, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90};
        int[] argb = new int[8];
        ImageHelper.decodeYUV(argb, yuv, 4, 2);
        // Y 235 with neutral chroma decodes to 0xfe per channel rather than 0xff, and the red
        // block decodes to 0xfe,0,0.
        int[] row = {0xff000000, 0xfffefefe, 0xfffe0000, 0xfffe0000};
        assertArrayEquals(new int[] {row[0], row[1], row[2], row[3], row[0], row[1], row[2], row[3]}, argb);

        // A 6x4 frame is 24 luma plus 12 chroma bytes; seed 7 gives the same frame on every run.
        byte[] frame = new byte[6 * 4 * 3 / 2];
        new Random(7).nextBytes(frame);
        int[] expected = new int[24];
        Writer.decodeYUV420SP(expected, frame, 6, 4);
        // argb is replaced by a fresh 24-pixel buffer so nothing from the first decode remains.
        ImageHelper.decodeYUV(argb = new int[24], frame, 6, 4);
        assertArrayEquals(expected, argb);
    }
}
