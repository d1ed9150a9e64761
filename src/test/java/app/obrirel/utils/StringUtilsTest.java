/*
 * Checks that text-to-int parsing falls back to 0 for null, blank or partly numeric input. Arrays
 * are split by a regular expression and keep each bad piece as a 0 in its place.
 */
package app.obrirel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void unparseableTextGivesZero() {
        assertEquals(42, StringUtils.stringToInt("42"));
        assertEquals(0, StringUtils.stringToInt(null));
        assertEquals(0, StringUtils.stringToInt(" "));
        // A trailing non-digit spoils the whole value, so the result is 0, not 4.
        assertEquals(0, StringUtils.stringToInt("4x"));
    }

    @Test
    public void arraysSplitByRegexWithBadPiecesAsZero() {
        assertArrayEquals(new int[] {7819, 4644, 12}, StringUtils.stringToIntArray("7819,4644,12", ","));
        assertArrayEquals(new int[] {7, 0, 3}, StringUtils.stringToIntArray("7,x,3", ","));
        // The separator is a regex, so "|" must be escaped to split on the literal bar.
        assertArrayEquals(new int[] {1, 2}, StringUtils.stringToIntArray("1|2", "\\|"));
        assertNull(StringUtils.stringToIntArray(null, ","));
    }
}
