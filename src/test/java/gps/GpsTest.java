/*
 * Checks that Gps turns NMEA GGA time-of-day sentences into epoch milliseconds only after a GSV
 * sentence has shown satellites. Each time is placed on the day nearest the device clock, and
 * nothing more reaches the listener after close.
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import app.norvibex.common.Globals;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Test
    public void ggaTimeFiresOnlyAfterGsvShowsSatellitesOnTheNearestDayAndStopsOnClose() {
        Application app = RuntimeEnvironment.getApplication();
        // Globals.appContext is filled before the Gps is built and opened.
        Globals.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<Long> times = new ArrayList<>();
        Gps gps = new Gps(new Gps.Listener() {
            public void onTime(long msec) {
                times.add(msec);
            }

            public void onLocation(Location location) {
            }
        }).open();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A satellite time of day 12 h 1 min after the device clock's is yesterday's, one before it tomorrow's.
        Instant ahead = Instant.now().plus(Duration.ofMinutes(12 * 60 + 1)).truncatedTo(ChronoUnit.SECONDS);
        // behind is now minus 12 h 1 min, so its time of day lies nearer in tomorrow than in
        // today.
        Instant behind = ahead.minus(Duration.ofMinutes(24 * 60 + 2));
        String gga = gga(ahead);

        // This GGA comes before any GSV and yields no time, so times ends up with only the two
        // later ones.
        lm.simulateNmeaMessage(gga, 0);
        lm.simulateNmeaMessage("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75", 0);
        lm.simulateNmeaMessage(gga, 0);
        lm.simulateNmeaMessage(gga(behind), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Example: at 10:00 UTC, ahead reads 22:01, nearer yesterday (11 h 59 min back) than today
        // (12 h 1 min on), and behind reads 21:59, nearer today than yesterday, giving behind plus
        // one day.
        assertEquals(Arrays.asList(ahead.minus(Duration.ofDays(1)).toEpochMilli(),
                behind.plus(Duration.ofDays(1)).toEpochMilli()), times);

        gps.close();
        // After close a further GGA adds no time, so the count stays at 2.
        lm.simulateNmeaMessage(gga, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, times.size());
    }

    private static String gga(Instant time) {
        // Only the UTC time field varies; the position and the rest of the sentence stay fixed.
        return "$GPGGA," + DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC).format(time)
                + ",4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    }
}
