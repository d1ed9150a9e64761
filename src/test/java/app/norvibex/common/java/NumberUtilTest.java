/*
 * Checks NumberUtil helpers that take an Object which may be a scalar, a boxed number, a string or
 * an array: copying it, testing ranges and reading it as double.
 */
package app.norvibex.common.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilTest {

    @Test
    public void cloneCopiesArraysAndKeepsBoxedValues() {
        double[] d = {1, 2};
        double[] dc = (double[]) NumberUtil.cloneObject(d);
        // Arrays come back as a new array with the same elements, scalars and strings only need to
        // compare equal, and a type it does not handle gives null.
        assertNotSame(d, dc);
        assertArrayEquals(d, dc, 0);
        String[] s = {"a", "b"};
        assertArrayEquals(s, (String[]) NumberUtil.cloneObject(s));
        assertArrayEquals(new int[] {3, 4}, (int[]) NumberUtil.cloneObject(new int[] {3, 4}));
        assertEquals(7L, NumberUtil.cloneObject(7L));
        assertEquals("x", NumberUtil.cloneObject("x"));
        assertNull(NumberUtil.cloneObject(null));
        assertNull(NumberUtil.cloneObject(new Object()));
    }

    @Test
    public void rangeChecksTakeScalarsAndArrays() {
        assertTrue(NumberUtil.inRange(new double[] {1, 5}, 1, 5));
        // Every element must lie within the bounds, both ends included, so 5.1 alone fails the
        // array.
        assertFalse(NumberUtil.inRange(new double[] {1, 5.1}, 1, 5));
        assertTrue(NumberUtil.inRange(3, 1, 5));
        assertFalse(NumberUtil.inRange("9", 1, 5));
        // {0, 2} passes because one element, 2, exceeds 1; equality does not count, and an empty
        // array has no element that could pass.
        assertTrue(NumberUtil.greaterThan(new float[] {0, 2}, 1));
        assertFalse(NumberUtil.greaterThan(1.0, 1));
        assertFalse(NumberUtil.greaterThan(new double[0], -1));
    }

    @Test
    public void doubleValuesFromMixedInput() {
        // An array reads as its mean, (2 + 3) / 2 = 2.5; text that does not parse and unknown
        // objects read as 0.
        assertEquals(2.5, NumberUtil.getDoubleValue(new double[] {2, 3}), 0);
        assertEquals(1.5, NumberUtil.getDoubleValue("1.5"), 0);
        assertEquals(0, NumberUtil.getDoubleValue("abc"), 0);
        assertEquals(0, NumberUtil.getDoubleValue(new Object()), 0);
        assertEquals(4, NumberUtil.getDoubleValue(4), 0);
        assertArrayEquals(new double[] {1, 2}, NumberUtil.getDoubleValues(new float[] {1, 2}, false), 0);
        assertArrayEquals(new double[] {4}, NumberUtil.getDoubleValues(4L, true), 0);
        // The flag decides whether a lone scalar is wrapped into a one-element array; without it,
        // a scalar gives null.
        assertNull(NumberUtil.getDoubleValues(4L, false));
        assertEquals(2, NumberUtil.average(new float[] {1, 3}), 0);
        assertEquals(3, NumberUtil.max(new double[] {1, 3, 2}), 0);
        // With only negative values the maximum is -2, so the search does not start from 0.
        assertEquals(-2, NumberUtil.max(new double[] {-3, -2}), 0);
        assertEquals(0.1, NumberUtil.max(new double[] {0.1}), 0);
    }
}
