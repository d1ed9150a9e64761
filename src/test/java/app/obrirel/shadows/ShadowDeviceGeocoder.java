/*
 * Gives every Geocoder the app creates one answer set by the test through the static list. It
 * returns the same addresses for any position and result count, or throws an IOException while the
 * list is null.
 */
package app.obrirel.shadows;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder service, as a test sets it: it answers the given addresses, or fails as a
 * device without the service does while none are given. Robolectric's own geocoder is set per
 * instance, out of reach of the app's code that makes its own. Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    /**
     * Shared by every Geocoder and every test in the process, so a test that sets it must put null
     * back when it is done.
     */
    public static List<Address> addresses;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (addresses == null) {
            throw new IOException("Service not available");
        }
        return addresses;
    }
}
