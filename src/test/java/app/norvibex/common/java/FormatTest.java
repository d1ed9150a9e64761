/*
 * Pins the texts of Format's number formatting: fixed digit counts, the automatic precision and
 * the decimal separator.
 */
package app.norvibex.common.java;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class FormatTest {

    @Test
    public void fixedDigitsAndNegativeFallsBackToAutomatic() {
        assertEquals("5.00", Format.format(5, 2));
        // With 0 digits, 2.6 rounds to 3 instead of being cut to 2.
        assertEquals("3", Format.format(2.6, 0));
        assertEquals(Format.format(5), Format.format(5, -1));
        assertEquals("1.2346", Format.format4(1.23456));
        assertEquals("1.23", Format.format2(1.23456));
    }

    @Test
    public void automaticPrecisionAimsAtThreeDigits() {
        assertEquals("5.0", Format.format(5));
        assertEquals("0.0123", Format.format(0.0123));
        assertEquals("-5.0", Format.format(-5));
        assertEquals("31.0", Format.format(31));
        // Automatic precision switches between 31 and 32: 31 still gets one decimal, while 32 gets
        // none.
        assertEquals("32", Format.format(32));
        assertEquals("1234", Format.format(1234.4));
    }

    @Test
    public void decimalSeparatorIsADotWhateverTheLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("2.50", Format.format(2.5, 2));
            assertEquals("25.0", Format.format(25));
        } finally {
            // Restoring in finally keeps a failing assertion from leaving a German default locale
            // for later tests.
            Locale.setDefault(saved);
        }
    }
}
