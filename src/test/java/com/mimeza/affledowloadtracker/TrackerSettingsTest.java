/*
 * Exercises the download tracker's settings path against the local server: trackDownload fetches
 * settings into TrackerPrefs, and once the referrer wait ends, an install without a referrer is
 * recorded as organic. It also pins every URL TrackerConfig builds from installUrlBase, the
 * campaign id 735102 and the Base64 device id, and checks how parseSettings stores keys and
 * derives the host from af_r53.
 */
package com.mimeza.affledowloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.mimeza.TrackerRun;
import com.mimeza.standin.TrackerServer;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerPrefs;

import org.junit.Test;

public class TrackerSettingsTest extends TrackerRun {

    @Test
    public void settingsAreFetchedThenAnInstallWithoutReferrerIsOrganic() throws Exception {
        server.settings.put("af_NetworkTimeOut", "20");
        server.settings.put("af_OfflineTracker", "0");
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        tracker.trackDownload(app, null);
        // Settings arrive asynchronously, so the main looper is idled until the timeout pref is
        // stored; af_OfflineTracker "0" is read back as off.
        await(() -> TrackerPrefs.getNetworkTimeOut(app) != null);
        assertEquals("20", TrackerPrefs.getNetworkTimeOut(app));
        assertFalse(TrackerPrefs.isOfflineTracking(app));
        // The first recorded request is the settings fetch, marked by af_setting=1.
        assertEquals("1", server.received.get(0).query("af_setting"));
        assertTrue(MimezaAppDownloadTracker.waitingTaskRunning);

        // Running WaitingTask directly ends the referrer wait at once, so the install goes out
        // with no referrer and waitingTaskRunning drops back to false.
        new WaitingTask(tracker).run(); // the wait for a referrer is over
        await(() -> TrackerPrefs.getDownloadCount(app) == 1);
        assertFalse(MimezaAppDownloadTracker.waitingTaskRunning);
        TrackerServer.Request install = server.received("/install.php").get(0);
        // With no af_publisher in the install query the server answers "organic", and the SDK
        // keeps that answer in the default shared preferences.
        assertNull(install.query("af_publisher"));
        assertEquals("organic", PreferenceManager.getDefaultSharedPreferences(app).getString("af_publisher", null));
    }

    @Test
    public void urlsCarryTheCampaignAndDevice() {
        String base = server.installUrlBase();
        String udid = Base64.encodeToString("5e1f00d4c0ffee42".getBytes(), Base64.NO_WRAP);
        String event = base.replace("install.php", "event.php") + "735102&af_udid=" + udid + "&json=1";
        assertEquals(base + "735102&af_udid=" + udid + "&json=1", TrackerConfig.getInstallUrl(app));
        // The upgrade and regId URLs only append flags to the install URL, in that order, while
        // the settings flag goes before json=1 rather than at the end.
        assertEquals(TrackerConfig.getInstallUrl(app) + "&versionUpgrade=1", TrackerConfig.getVersionUpgradeUrl(app));
        assertEquals(TrackerConfig.getInstallUrl(app) + "&versionUpgrade=1&updateRegId=1", TrackerConfig.getRegIdUpdateUrl(app));
        assertEquals(event, TrackerConfig.getEventUrl(app));
        assertEquals(event.replace("&json=1", "&af_setting=1&json=1"), TrackerConfig.getSettingUrl(app));
        assertEquals(event + "&af_pushopen=1", TrackerConfig.getPushOpenUrl(app));
        assertEquals(event + "&af_pushreceive=1", TrackerConfig.getPushReceiveUrl(app));

        TrackerPrefs.saveReid(app, "8811");
        TrackerPrefs.setWebOpenParms(app, "&ad2csrc=1&type=a&eventid=9&af_webopen=1");
        TrackerPrefs.setR53(app, "eu");
        TrackerConfig.installUrlBase = base.replace("://", "://eu.");
        // Although installUrlBase now carries the eu. prefix, the referrer URL is expected on the
        // unprefixed host, with reid 8811 in place of 735102 and the web-open params appended.
        assertEquals(event.replace("735102", "8811") + "&ad2csrc=1&type=a&eventid=9&af_webopen=1",
                TrackerConfig.getReferrerUrl(app));
        // With ANDROID_ID null the af_udid pair is left out entirely, and the event URL now
        // follows the eu-prefixed base.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(TrackerConfig.installUrlBase.replace("install.php", "event.php") + "735102&json=1",
                TrackerConfig.getEventUrl(app));
    }

    @Test
    public void parseSettingsStoresEachKeyAndPrefixesTheHost() {
        MimezaAppDownloadTracker tracker = new MimezaAppDownloadTracker();
        // context is set by hand because parseSettings runs here without trackDownload.
        tracker.context = app;
        // The numeric af_SessionTimeOut 120 is stored as the string "120".
        tracker.parseSettings("{\"af_InAppTracking\":\"0\",\"af_SessionTimeOut\":120,\"af_pnt\":\"30\","
                + "\"af_ak\":\"key\",\"af_r53\":\"eu\"}");
        assertFalse(TrackerPrefs.isInAppTracking(app));
        assertEquals("120", TrackerPrefs.getSessionTimeOut(app));
        assertEquals("30", TrackerPrefs.getPnt(app));
        assertEquals("key", TrackerPrefs.getAssetKey(app));
        assertEquals("eu", TrackerPrefs.getR53(app));
        assertEquals(MimezaAppDownloadTracker.trackerUrl.replace("://", "://eu."), TrackerConfig.installUrlBase);

        // This af_r53 value is not used as a prefix: installUrlBase goes back to the bare
        // trackerUrl.
        tracker.parseSettings("{\"af_r53\":\"evil.example/x?\"}");
        assertEquals(MimezaAppDownloadTracker.trackerUrl, TrackerConfig.installUrlBase);
        // Truncated JSON leaves the stored settings as they were.
        tracker.parseSettings("{\"af_SessionTimeOut\":");
        assertEquals("120", TrackerPrefs.getSessionTimeOut(app));
    }
}
