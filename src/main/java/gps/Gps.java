/*
 * Wraps the Android GPS provider and reports time and location to one Listener. open registers a
 * location listener for GPS updates at most once per second and an NMEA sentence listener; close
 * removes both. Each location update reports its fix time and then the location itself. NMEA
 * sentences go through parseNmea: a GPGSV sentence with a positive satellite count sets allowFire,
 * and from then on each usable GPGGA sentence reports a time built from the device's UTC date and
 * the sentence's clock field. Provider and status changes are only logged, using State labels.
 */
package gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import app.norvibex.common.Globals;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.share.LLog;
import app.obrirel.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * GPS Interface. <code>callback</code> will fire when time/location are updated.
 */
public class Gps {

    // ---------------------------------------- DATA
    // Constants
    private static final boolean DEBUG = false;
    /**
     * Prefix for every log message written by this class.
     */
    private static final  String CLASSTAG = Gps.class.getSimpleName();

    /**
     * Interface
     */
    public interface Listener {
        /**
         * Receives UTC milliseconds, either from a location fix or from a GPGGA sentence.
         */
        public void onTime(long msec);
        public void onLocation(Location location);
    }

    /**
     * Pairs each provider or GPS condition with a string resource; in this class the labels are
     * only written to the log.
     */
    public enum State {
        // general state labels
        PROVIDER_DISABLED(R.string.provider_disabled),
        PROVIDER_ENABLED(R.string.provider_enabled),
        PROVIDER_AVAILABLE(R.string.provider_available),
        PROVIDER_OUT_OF_SERVICE(R.string.provider_out_of_service),
        PROVIDER_TEMPORARILY_UNAVAILABLE(R.string.provider_temporarily_unavailable),
        // gps specific labels
        SATELLITES_IN_VIEW(R.string.satellites_in_view),
        LOCATION_FIRST_FIX(R.string.location_first_fix);

        private final int idLabel;

        State(int idLabel) {
            this.idLabel = idLabel;
        }

        /**
         * Unlike the varargs overload, this one has no null check, so context must not be null.
         */
        public String getLabel(Context context) {
            return context.getString(idLabel);
        }

        /**
         * The args fill format placeholders in the resource text, such as the provider name; a
         * null context logs an error and returns a fixed text instead.
         */
        public String getLabel(Context context, Object... args) {
            String label;
            if (context == null) {
                Log.e(Globals.TAG, CLASSTAG + ": No context in Device.State.getLabel");
                label = "unknown state";
            } else {
                label = context.getString(idLabel, args);
            }
            return label;
        }
    }

    /**
     * Sentence identifiers matched against the first comma-separated field of an NMEA sentence.
     */
    public enum Nmea {
        GPGGA("$GPGGA"),
        GPGSV("$GPGSV");

        private final String label;

        Nmea(String label) {
            this.label = label;
        }

        /**
         * Needs an exact, case-sensitive match and returns null otherwise, so identifiers such as
         * "$GNGGA" are not recognised.
         */
        public static Nmea fromString(String label) {
            Nmea ret = null;
            for (Nmea nmea : Nmea.values()) {
                if (nmea.label.equals(label)) {
                    ret = nmea;
                    break;
                }
            }
            return ret;
        }
    }

    // components of this class
    private final Listener callback;
    /**
     * Null when the system returns no location service; close checks for this before using it.
     */
    private LocationManager locationMgr;

    // is Device open?
    private boolean active = false;

    // fire time callback from NMEA data? Set once satellites are in view
    private boolean allowFire = false;

    // previous number of satellites
    private int prevSatellites = 0;

    // ---------------------------------------- METHODS
    /**
     * Constructor
     * @param callback Only Listener Interface methods in this parameter are used.
     */
    public Gps(Listener callback) {
        // May be null, in which case fireTime and fireLocation drop every event.
        this.callback = callback;
        // Globals.appContext must already be set when a Gps is constructed.
        locationMgr = (LocationManager) Globals.appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationMgr == null) {
            LLog.d(Globals.TAG, CLASSTAG + " Could not initialize GPS manager");
        }
        else {
            LLog.d(Globals.TAG, CLASSTAG + " Initialized GPS manager");
        }
    }

    /**
     * Location fired callback
     * @param location Location
     */
    private void fireLocation(Location location) {
        if (callback != null) {
            callback.onLocation(location);
        }
    }

    /**
     * Time fired callback
     * @param msec System time by msec
     */
    private void fireTime(long msec) {
        if (callback != null) {
            callback.onTime(msec);
        }
    }

    /**
     * Parse NMEA string
     * @param nmeaStr NMEA string
     */
    private void parseNmea(String nmeaStr) {

        // Empty fields between commas are kept, so field indexes stay in step with sentence
        // positions; trailing empty fields are dropped.
        String[] nmeaParts = nmeaStr.split(",");

        if ((nmeaParts != null) && (nmeaParts.length > 0)) {
            Nmea nmea = Nmea.fromString(nmeaParts[0]);

            if (nmea != null) {
                switch(nmea) {
                    case GPGSV :
                        // satellites in view, index 3
                        if (nmeaParts.length > 4) {
                            try {
                                // An empty or non-numeric field throws NumberFormatException,
                                // which is caught below and leaves the state unchanged.
                                int satellites = Integer.valueOf(nmeaParts[3]);
                                // A count of zero changes nothing, and nothing in this class sets
                                // allowFire back to false, so it stays true across close and open.
                                if (satellites > 0) {
                                    if (satellites != prevSatellites) {
                                        LLog.d(Globals.TAG, CLASSTAG + "parseNmea: Satellites: " + satellites);
                                    }
                                    this.prevSatellites = satellites;
                                    this.allowFire = true;
                                }
                            }
                            catch (NumberFormatException ignore) {
                            }
                        }
                        break;
                    case GPGGA :
                        // fire time, index 1
                        if ((nmeaParts.length > 7) && (nmeaParts[1] != null) && (nmeaParts[1].length() > 0)) {
                            // The device's current UTC date is prefixed, e.g. "yyyy-MM-dd" plus "
                            // 123519" parsed as "yyyy-MM-dd HHmmss", then moved to the day nearest
                            // the device clock, so a fix just past UTC midnight is not a day off.
                            long now = new Date().getTime();
                            String nmeaDateStr = TimeUtil.formatTimeUTC(now, "yyyy-MM-dd");
                            nmeaDateStr += " " + nmeaParts[1];
                            long nmeaTime = TimeUtil.parseTimeUTC(nmeaDateStr, "yyyy-MM-dd HHmmss");
                            // With the device clock at 00:00:30 UTC and a sentence time of 235959,
                            // the parsed value is 23:59:59 on the same date, about 24 hours ahead;
                            // that is more than 12 hours, so one day is subtracted. A negative
                            // parse result skips both adjustments.
                            if (nmeaTime >= 0 && nmeaTime - now > TimeUnit.HOURS.toMillis(12)) {
                                nmeaTime -= TimeUnit.DAYS.toMillis(1);
                            } else if (nmeaTime >= 0 && now - nmeaTime > TimeUnit.HOURS.toMillis(12)) {
                                nmeaTime += TimeUnit.DAYS.toMillis(1);
                            }
                            // The time is computed for every usable GPGGA sentence but reported
                            // only after a GPGSV sentence has shown satellites.
                            if (this.allowFire) {
                                fireTime(nmeaTime);
                            }
                        }
                        break;
                    // Reached only by an Nmea constant that has no case above.
                    default:
                        LLog.d(Globals.TAG, CLASSTAG + ".parseNmea: " + nmea + " (" + nmeaStr + ")");
                }
            }
        }
    }

    /**
     * Listener for <code>LocationManager</code>. Fires <code>fireTime</code> and
     * <code>fireLocation</code> callbacks.
     */
    private final LocationListener locationListener = new LocationListener() {

        // Reports the fix's UTC time before the location, so onTime runs for every fix regardless
        // of allowFire.
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                fireTime(location.getTime());
                fireLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            atStateChanged(State.PROVIDER_DISABLED, provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            atStateChanged(State.PROVIDER_ENABLED, provider);
        }

        // Status values other than the three below are ignored.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch(status) {
                case LocationProvider.AVAILABLE :
                    Log.d(Globals.TAG, CLASSTAG + ": Status provider available");
                    atStateChanged(State.PROVIDER_AVAILABLE, provider);
                    break;
                case LocationProvider.OUT_OF_SERVICE :
                    Log.d(Globals.TAG, CLASSTAG + ": Status provider out of service");
                    atStateChanged(State.PROVIDER_OUT_OF_SERVICE, provider);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE :
                    Log.d(Globals.TAG, CLASSTAG + ": Status provider temporarily unavailable");
                    atStateChanged(State.PROVIDER_TEMPORARILY_UNAVAILABLE, provider);
                    break;
            }
        }

        // Only logs; the provider name is passed as a format argument to the state's label.
        private void atStateChanged(State state, Object... args) {
            Log.d(Globals.TAG, CLASSTAG + ".atStateChanged = " +
                state.getLabel(Globals.appContext, args));
        }
    };

    /**
     * NMEA listener, used to fire time callback
     */
    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {

        // Every sentence, recognised or not, is passed to parseNmea.
        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            parseNmea(nmea);
        }
    };


    /**
     * Safely close this Gps object
     */
    public void close() {
        LLog.d(Globals.TAG, CLASSTAG + ".close");
        if (locationMgr != null) {
            locationMgr.removeUpdates(locationListener);
            locationMgr.removeNmeaListener(nmeaListener);
        }
        // Cleared so that the next open does not call close again.
        this.active = false;
    }

    /**
     * Open this Gps object
     * @return Return this Gps object
     */
    public Gps open() {
        // Unregisters an earlier registration first, so the same listeners are not added twice.
        if (this.active) {
            this.close();
        }
        // GPS provider only, at most one update per second and no minimum distance; this needs the
        // app's location permission.
        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                TimeUnit.SECONDS.toMillis(1), 0, this.locationListener);
        locationMgr.addNmeaListener(nmeaListener);
        LLog.d(Globals.TAG, CLASSTAG + ".open");
        this.active = true;
        // Returns this so construction and opening can be chained, as in new Gps(listener).open().
        return this;
    }
}
