/*
 * Gets a device position and turns it into a street address. getLocation registers this object as
 * a listener with the platform location service and seeds the shared location field from a
 * provider's last known fix. onLocationChanged later replaces that fix and raises
 * isLocationAvailable. The getters and getLocationAddress read the same field, so they need a fix
 * first. closeGPS unregisters the listener from every provider it was registered with.
 */
package gps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.format.DateUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * One location from the GPS or the network provider and its address through the Geocoder.
 * getLocation asks for updates on the calling thread's Looper; closeGPS stops them.
 */
public class GPSService implements LocationListener {

    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    /**
     * False until getLocation finds a cached fix or a first update arrives; callers check it
     * before reading coordinates.
     */
    public boolean isLocationAvailable = false;

    public GPSService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Takes the last known location of the first enabled provider that has one, GPS first. */
    public void getLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Once a provider yields a cached fix, the later provider is skipped entirely. An
            // enabled provider with no cached fix still stays registered for updates, here at most
            // once a minute or every 10 metres.
            if (location == null && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 10, this);
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        isLocationAvailable = location != null;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        isLocationAvailable = true;
    }

    /**
     * Reads the shared location, which stays null until a fix exists, so check isLocationAvailable
     * first.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * The address lines of the location joined by ", ", null if none is known, or a text starting
     * with "IO Exception" if the Geocoder fails.
     */
    public String getLocationAddress() {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(getLatitude(), getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // Lines run up to getMaxAddressLineIndex inclusive, which is -1 when there are no
            // lines and gives an empty text; lines A and B give "A, B".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException e) {
            return "IO Exception trying to get address: " + e.getMessage();
        }
    }

    public void closeGPS() {
        locationManager.removeUpdates(this);
    }
}
