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
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Test
    public void ggaTimeFiresOnlyAfterGsvShowsSatellitesAndStopsOnClose() {
        Application app = RuntimeEnvironment.getApplication();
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
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

        lm.simulateNmeaMessage(gga, 0);
        lm.simulateNmeaMessage("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75", 0);
        lm.simulateNmeaMessage(gga, 0);
        shadowOf(Looper.getMainLooper()).idle();
        long expected = LocalDate.now(ZoneOffset.UTC).atTime(12, 35, 19).toEpochSecond(ZoneOffset.UTC) * 1000;
        assertEquals(Collections.singletonList(expected), times);

        gps.close();
        lm.simulateNmeaMessage(gga, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, times.size());
    }
}
