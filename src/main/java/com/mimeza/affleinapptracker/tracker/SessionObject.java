/*
 * Holds one tracking session: a key built from a device identifier plus the start second,
 * server-assigned identifiers cached in the app's default shared preferences, and the current and
 * previous page timestamps. The constructor loads the cached values, parseResponse overwrites them
 * from a JSON reply and writes them back, isSessionTimedOut compares elapsed time with a
 * configured limit, and destroySession resets the timers and removes most cached keys.
 * TrackerItem.buildFromSession copies these values into each queued record, so the order of
 * setPageTime and parseResponse calls decides what a record carries.
 */
package com.mimeza.affleinapptracker.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mimeza.tracker.DeviceUtils;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the identifiers and page times of a tracking session; some of
 * them are kept in the default shared preferences.
 */
public class SessionObject {

    /**
     * Wall-clock milliseconds when this object was built. After destroySession sets it to 0,
     * elapsed time equals the whole current clock value, so every timeout check reports expired.
     */
    private long sessionStartTime = 0;
    /**
     * Set only when isSessionTimedOut finds the session expired, and zeroed by destroySession.
     */
    private long lastTimeoutCheck = 0;
    /**
     * Millisecond page timestamps kept by setPageTime; 0 means not yet set.
     */
    private long pageTime = 0;
    private long previousPageTime = 0;
    private String sessionId;
    private String publisher;
    private String subId;
    private String installDate;
    private String uniqueVisitorCookie;
    private String fingerprint;
    private String userTimeout;
    private String sessionKey;
    private Context context;

    public SessionObject(Context context) {

        try {

            // Kept for later preference access in parseResponse and destroySession and handed to
            // TrackerItem through getContext.
            this.context = context;
            sessionStartTime = System.currentTimeMillis();

            // The odin value is used when it is non-empty, otherwise the device id. The start time
            // is reduced to whole seconds, e.g. 12345678 ms gives the suffix 12345, so two
            // sessions started in the same second on one device get the same key.
            String odin = TrackerPrefs.getOdin(this.context);
            if (!TextUtils.isEmpty(odin)) {
                sessionKey = odin + (sessionStartTime / 1000L);
            } else {
                sessionKey = DeviceUtils.getDeviceId(this.context) + (sessionStartTime / 1000L);
            }

            // The application context is used so the same default preferences file is read
            // whichever context was passed in.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

            // sessionId stays null until a server reply has stored one.
            sessionId = prefs.getString("sessionId", null);
            if (prefs.contains("af_publisher")) {
                publisher = prefs.getString("af_publisher", null);
            }
            if (prefs.contains("af_installDate")) {
                installDate = prefs.getString("af_installDate", null);
            }
            if (prefs.contains("af_subid")) {
                subId = prefs.getString("af_subid", null);
            }
            if (prefs.contains("uniquevisitorcookie")) {
                uniqueVisitorCookie = prefs.getString("uniquevisitorcookie", null);
            }
            if (prefs.contains("fingerprint")) {
                fingerprint = prefs.getString("fingerprint", null);
            }
            if (prefs.contains("utimeout")) {
                userTimeout = prefs.getString("utimeout", null);
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so the object still exists with the fields
            // after the failing step left null.
            TrackerLogger.log(3, "SessionObject Exception: " + e.getMessage());
        }
    }

    /**
     * The constructor catches its own exceptions, so a failure in preference access still yields a
     * partly filled object here rather than null.
     */
    public static SessionObject createSession(Context context) {
        SessionObject session = null;
        try {
            session = new SessionObject(context);
        } catch (Exception ignored) { }
        return session;
    }

    /**
     * Moves the old pageTime into previousPageTime. On the first call the old value is 0, so
     * previous is set equal to the new time: calling with 500 then 800 gives previous 500 and
     * current 500, then previous 500 and current 800.
     */
    public void setPageTime(long pageTime) {
        previousPageTime = this.pageTime;
        this.pageTime = pageTime;

        if (previousPageTime == 0) {
            previousPageTime = this.pageTime;
        }
    }

    /**
     * A null or empty reply does nothing. Each field is replaced only when its key is present,
     * except sessionId, which becomes af_tid or null when af_tid is missing.
     */
    public void parseResponse(String response) {

        String responseSessionId = null;
        if (!(TextUtils.isEmpty(response))) {
            try {
                TrackerLogger.log(1, "parseResult: " + response);
                JSONObject jObj = new JSONObject(response);
                TrackerLogger.log(4, "Mimeza InAppTracking successful");

                if (jObj.has("af_tid")) {
                    responseSessionId = jObj.getString("af_tid");
                }
                if (jObj.has("af_publisher")) {
                    publisher = jObj.getString("af_publisher");
                }
                if (jObj.has("af_subid")) {
                    subId = jObj.getString("af_subid");
                }
                if (jObj.has("af_guid")) {
                    uniqueVisitorCookie = jObj.getString("af_guid");
                }
                if (jObj.has("af_fingerprint")) {
                    fingerprint = jObj.getString("af_fingerprint");
                }
                if (jObj.has("af_time")) {
                    userTimeout = jObj.getString("af_time");
                }
                if (jObj.has("af_installDate")) {
                    installDate = jObj.getString("af_installDate");
                }

                TrackerLogger.log(0, "sessionId: " +
                        responseSessionId + ", publisher: " + publisher + ", uniqueVisitorCookie: " +
                        uniqueVisitorCookie + ", fingerprint: " + fingerprint + ", utimeout: "
                        + userTimeout + ", mInstallDate: " + installDate + ", mSubid: " + subId);

                // The merged values are written back so the next SessionObject constructor reloads
                // them.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                // Stored even when null; on Android a null putString removes the key.
                editor.putString("sessionId", responseSessionId);
                sessionId = responseSessionId;

                try {
                    // The publisher is persisted only if none is stored yet, so the first stored
                    // publisher stays in preferences while the in-memory field takes the value
                    // from this reply.
                    String originalPublisher = prefs.getString("af_publisher", null);
                    if (originalPublisher == null) {
                        editor.putString("af_publisher", publisher);
                    }
                } catch (Exception e) {
                    TrackerLogger.log(3, "Inapp Response Publisher Data Exception: " + e.getMessage());
                }

                // Written from the current fields, which still hold the cached values for keys
                // absent from the reply.
                editor.putString("uniquevisitorcookie", uniqueVisitorCookie);
                editor.putString("fingerprint", fingerprint);
                editor.putString("utimeout", userTimeout);
                editor.putString("af_installDate", installDate);
                // subid is written only when the reply carries it, so a cached subid survives
                // replies without one.
                if (jObj.has("af_subid")) {
                    editor.putString("af_subid", subId);
                }

                // commit writes synchronously, blocking the calling thread until the preferences
                // file is saved.
                editor.commit();

            } catch (JSONException e) {
                TrackerLogger.log(2, "JSONException: " + e.getMessage());
            } catch (Exception e) {
                TrackerLogger.log(2, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true once at least the configured number of seconds has passed since
     * sessionStartTime. A stored preference string takes precedence over TrackerConfig; e.g.
     * "1800" gives a limit of 1,800,000 ms.
     */
    public boolean isSessionTimedOut() {

        // Any exception during the lookup leaves this false.
        boolean timedOut = false;
        long now;
        try {

            int sessionTimeOut;
            if (TrackerPrefs.getSessionTimeOut(context) == null) {
                sessionTimeOut = TrackerConfig.getSessionTimeout(context);
            } else {
                try {
                    sessionTimeOut = Integer.parseInt(TrackerPrefs.getSessionTimeOut(context));
                    TrackerLogger.log(0, "isSessionTimeOut sessionTimeOut: " + sessionTimeOut);
                } catch (Exception ex) {
                    // An unparsable stored value becomes 0, so any elapsed time, even 0 ms, counts
                    // as timed out.
                    sessionTimeOut = 0;
                    TrackerLogger.log(0, "isSessionTimeOut sessionTimeOut Exception: " + ex.getMessage());
                }
            }

            now = System.currentTimeMillis();
            // The 1000L factor forces long arithmetic so large second counts do not overflow int.
            if ((now - sessionStartTime) >= (sessionTimeOut * 1000L)) {
                timedOut = true;
                lastTimeoutCheck = now;
            }

        } catch (Exception e) {
        }

        return timedOut;
    }

    /**
     * Removes the cached publisher, cookie, fingerprint, timeout and install date; sessionId and
     * af_subid stay in preferences, and the in-memory string fields and sessionKey keep their
     * values.
     */
    public void destroySession() {
        try {
            previousPageTime = 0;
            pageTime = 0;
            lastTimeoutCheck = 0;
            sessionStartTime = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // A null value acts as remove, so the constructor's contains checks return false for
            // these keys afterwards.
            editor.putString("af_publisher", null);
            editor.putString("uniquevisitorcookie", null);
            editor.putString("fingerprint", null);
            editor.putString("utimeout", null);
            editor.putString("af_installDate", null);
            editor.commit();
        } catch (Exception e) {
            TrackerLogger.log(3, "destroySession Exception: " + e.getMessage());
        }
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSubId() {
        return subId;
    }

    public String getUniqueVisitorCookie() {
        return uniqueVisitorCookie;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Context getContext() {
        return context;
    }

    public long getPageTime() {
        return pageTime;
    }

    public long getPreviousPageTime() {
        return previousPageTime;
    }
}
