/*
 * Drives GPSService with a simulated GPS fix at 48.1, 11.5 and a geocoder shadow. With the fix
 * present it reports the location as available with that latitude, and it joins the geocoder's
 * address lines with ", ". When the shadow has no addresses, it answers with text that starts with
 * "IO Exception".
 */
package gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import app.obrirel.shadows.ShadowDeviceGeocoder;
import java.util.Collections;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    @Test
    public void lastFixGivesAnAddressOrAnIoExceptionText() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, enabled provider and simulated fix are all in place before GPSService is
        // built, so getLocation finds the last fix of this manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        lm.simulateLocation(fix);

        GPSService service = new GPSService(app);
        service.getLocation();
        assertTrue(service.isLocationAvailable);
        assertEquals(48.1, service.getLatitude(), 1e-9);

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Marienplatz 1");
        address.setAddressLine(1, "Munich");
        // The shadow hands out this static list, and its two lines come back as "Marienplatz 1,
        // Munich".
        ShadowDeviceGeocoder.addresses = Collections.singletonList(address);
        assertEquals("Marienplatz 1, Munich", service.getLocationAddress());

        // Setting the static back to null also keeps the address from reaching later tests that
        // use the shadow.
        ShadowDeviceGeocoder.addresses = null;
        assertTrue(service.getLocationAddress().startsWith("IO Exception"));
        service.closeGPS();
    }
}
