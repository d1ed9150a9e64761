/*
 * Checks TimeUtil, and one StringUtil join, while the default time zone is moved to a +5:30
 * offset, so each text shows whether the zone was applied.
 */
package app.norvibex.common.java;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeUtilTest {

    private TimeZone saved;

    @Before
    public void inIndia() {
        // The default zone is JVM-wide, so it is saved here and restored after each test.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void spansIgnoreTheZoneWhileMomentsShowIt() {
        // The m:ss texts ignore the offset: 5000 ms gives 0:05, not the 30:05 a +5:30 shift would
        // give. The date-time patterns for epoch 0 do show 05:30.
        assertEquals("0:05", TimeUtil.formatTime(5000, "m:ss"));
        assertEquals("1:05", TimeUtil.getZoneTime(65000));
        assertEquals("0:12", TimeUtil.getZoneTime(12000L));
        assertEquals("01-01-1970 05:30:00", TimeUtil.formatTime(0L, "dd-MM-yyyy HH:mm:ss"));
        assertEquals("1970-01-01 05:30:01", TimeUtil.formatTime(1000L));
    }

    @Test
    public void millisecondsKeepTheAskedDigits() {
        assertEquals("05:30:01.234", TimeUtil.formatMilliTime(1234L));
        // The digit count trims the milliseconds: one digit keeps the 2 of 234 ms, and none drops
        // the dot; 7 ms is padded to 007.
        assertEquals("05:30:01.2", TimeUtil.formatMilliTime(1234L, 1));
        assertEquals("05:30:01", TimeUtil.formatMilliTime(1234L, 0));
        assertEquals("05:30:00.007", TimeUtil.formatMilliTime(7L));
        assertEquals("1970-01-01 05:30:01.234", TimeUtil.formatMilli(1234L, 3));
    }

    @Test
    public void utcTextsRoundTripAndNmeaFractionsAreIgnored() {
        long t = TimeUtil.parseTimeUTC("2024-03-05 123519", "yyyy-MM-dd HHmmss");
        assertEquals(1709642119000L, t);
        // The text is parsed as UTC whatever the default zone, and a fractional-seconds tail gives
        // the same instant; text that does not parse gives -1.
        assertEquals(t, TimeUtil.parseTimeUTC("2024-03-05 123519.00", "yyyy-MM-dd HHmmss"));
        assertEquals("2024-03-05 12:35", TimeUtil.formatTimeUTC(t, "yyyy-MM-dd HH:mm"));
        assertEquals(-1, TimeUtil.parseTimeUTC("no fix", "yyyy-MM-dd HHmmss"));
    }

    @Test
    public void stringUtilScalesAndJoins() {
        // Each value is scaled by 0.001 and shown with one digit, so 15000 becomes 15.0, and the
        // values are joined by the separator.
        assertEquals("15.0 - 30.0", StringUtil.toString(new int[]{15000, 30000}, " - ", 0.001, 1));
    }
}
