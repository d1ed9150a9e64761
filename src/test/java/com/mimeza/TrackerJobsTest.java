/*
 * Runs the tracking jobs end to end against a local TrackerServer and checks each request it
 * receives. The jobs are install attribution from the referrer broadcast, upgrade tracking, queued
 * in-app events, sessions, push notifications, deep links and push registration. The app, server
 * and the await and reflective get helpers come from TrackerRun. Several tests first save the app
 * version and a download count of 1, so the app counts as installed and sends events instead of an
 * install. Others repoint TrackerConfig.installUrlBase to make requests fail or succeed.
 */
package com.mimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.obrirel.MimezaPushReceiver;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.affleinapptracker.tracker.SessionObject;
import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.afflepushtracker.LooperService;
import com.mimeza.afflepushtracker.MimezaDeepLinkingActivity;
import com.mimeza.afflepushtracker.PushService;
import com.mimeza.gcm.GcmHelper;
import com.mimeza.standin.TrackerServer;
import com.mimeza.tracker.BitmapCache;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;

public class TrackerJobsTest extends TrackerRun {

    @Test
    public void installReferrerIsAttributedOncePerVersion() throws Exception {
        // The publisher is sent base64-encoded in the referrer and stored decoded.
        String publisher = Base64.encodeToString("pub-42".getBytes(), Base64.NO_WRAP);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "af_publisher=" + publisher + "&utm_source=ads");
        app.sendBroadcast(referrer);
        // Waits until the install is counted and the download task has finished, read through its
        // private taskRunning flag.
        await(() -> TrackerPrefs.getDownloadCount(app) == 1 && !(Boolean) get(MimezaAppDownloadTracker.class, "taskRunning"));

        // Request 0 goes to a separate host and request 1 is the install POST.
        assertEquals("ping.example", server.received.get(0).host);
        TrackerServer.Request install = server.received.get(1);
        assertEquals("POST", install.method);
        assertEquals("/global/install.php", install.path());
        // The query keeps the encoded publisher, while the preferences below hold the decoded
        // "pub-42".
        assertEquals(publisher, install.query("af_publisher"));
        assertEquals("735102", install.query("af_cid"));
        JSONObject device = install.json();
        assertEquals("app.obrirel", device.getString("af_packagename"));
        assertEquals("1.0", device.getString("af_version"));
        assertEquals("6.1.2", device.getString("af_sdkver"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("pub-42", prefs.getString("af_publisher", null));
        assertEquals("T1", prefs.getString("af_tid", null));
        assertNotNull(prefs.getString("af_installDate", null));
        assertEquals("1.0", TrackerPrefs.getAppVersion(app));

        // A second referrer for the same version sends nothing, so the count stays at 2 after the
        // looper is idled and 300 ms have passed.
        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(2, server.received.size());
    }

    @Test
    public void anInstallPostWithoutAnswerIsSentAgainOnTheNextReferrer() throws Exception {
        TrackerServer down = new TrackerServer();
        // A server that is already closed makes the install POST fail.
        down.close();
        TrackerConfig.installUrlBase = down.installUrlBase();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads");
        app.sendBroadcast(referrer);
        // Only the first request reaches the live server; the failed install leaves the download
        // count at 0.
        await(() -> server.received.size() == 1 && !(Boolean) get(MimezaAppDownloadTracker.class, "taskRunning"));
        TrackerConfig.installUrlBase = server.installUrlBase();
        app.sendBroadcast(referrer);
        // Because the failed install was not recorded, the next referrer sends it again and the
        // count reaches 1.
        await(() -> TrackerPrefs.getDownloadCount(app) == 1);
    }

    @Test
    public void packageReplacedTracksTheUpgrade() throws Exception {
        // A stored version of 0.9 with one download marks an older install being replaced.
        TrackerPrefs.getPrefs(app).edit().putString("app_ver", "0.9").putInt("download_count", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        await(() -> "1.0".equals(TrackerPrefs.getAppVersion(app)));
        TrackerServer.Request upgrade = server.received("/install.php").get(0);
        // The upgrade goes to install.php with versionUpgrade=1 and the new version in its body.
        assertEquals("1", upgrade.query("versionUpgrade"));
        assertEquals("1.0", upgrade.json().getString("af_version"));
    }

    @Test
    public void inAppEventsAreQueuedSentAndKeptWhileTheServerIsDown() throws Exception {
        TrackerPrefs.saveAppVersion(app);
        TrackerPrefs.saveDownloadCount(app, 1);
        TrackerStore store = TrackerStore.getInstance(app);

        MimezaInAppTracker.inAppTrackerViewName(app, "home", "Home screen", "view", null);
        await(() -> server.received("/event.php").size() == 1 && store.getTrackerObjects(app).isEmpty());
        JSONObject page = server.received.get(0).json();
        assertEquals("home", page.getString("af_page"));
        assertEquals("view", page.getString("af_event"));
        // An event sent online carries af_mode "1".
        assertEquals("1", page.getString("af_mode"));

        server.close();
        MimezaInAppTracker.inAppEventTrackerViewName(app, "store", null, "purchase", "tx-9", "4.99", 2, "EUR", null);
        await(() -> {
            List<?> rows = store.getTrackerObjects(app);
            // With the server closed, the purchase stays queued with mode 0 and keeps its fields.
            return rows.size() == 1 && ((TrackerItem) rows.get(0)).getMode() == 0;
        });
        TrackerItem queued = (TrackerItem) store.getTrackerObjects(app).get(0);
        assertEquals("EUR", queued.getPCurrency());
        assertEquals(2, queued.getPQty());
        assertEquals("S1", queued.getAd2cid());

        // A new server gets a new port, so the base URL is pointed at it before the queue is
        // flushed.
        server = new TrackerServer();
        TrackerConfig.installUrlBase = server.installUrlBase();
        MimezaInAppTracker.refreshOfflineQueue(app);
        await(() -> server.received("/event.php").size() == 1 && store.getTrackerObjects(app).isEmpty());
        JSONObject purchase = server.received.get(0).json();
        // A purchase is sent with af_event "0" and its details in the af_p* keys; the quantity
        // goes out as the string "2".
        assertEquals("0", purchase.getString("af_event"));
        assertEquals("purchase", purchase.getString("af_pevent"));
        assertEquals("tx-9", purchase.getString("af_ptid"));
        assertEquals("4.99", purchase.getString("af_pamount"));
        assertEquals("EUR", purchase.getString("af_pcurrency"));
        assertEquals("2", purchase.getString("af_pqty"));
        assertTrue(purchase.has("af_timeout"));
    }

    @Test
    public void sessionsAreKeyedByDeviceAndSecondAndKeepTheSubId() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        SessionObject session = new SessionObject(app);
        long after = System.currentTimeMillis() / 1000;
        String key = session.getSessionKey();
        // The key is a fixed device part followed by epoch seconds; before and after are both
        // accepted in case the second changes during construction.
        assertTrue(key, key.equals("5e1f00d4c0ffee42" + before) || key.equals("5e1f00d4c0ffee42" + after));
        session.parseResponse("{\"af_subid\":\"sub-3\"}");
        // The sub id from a parsed response is saved and read by a new SessionObject.
        assertEquals("sub-3", new SessionObject(app).getSubId());
    }

    @Test
    public void aPushPictureThatFailedToDownloadIsFetchedAgain() throws Exception {
        String url = "http://pictures.example/image.png"; // through the stand-in as proxy
        server.close();
        // With the server down, the download fails and null is returned.
        assertNull(BitmapCache.getInstance(app).getBitmap(app, url, 64, 32));
        server = new TrackerServer();
        // http.proxyPort routes the plain-http fetch through the local server; the failed fetch
        // was not cached, so this attempt succeeds.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        assertNotNull(BitmapCache.getInstance(app).getBitmap(app, url, 64, 32));
    }

    public static class CallbackRecorder extends BroadcastReceiver {
        /**
         * Static so the test can read the last broadcast this receiver was given.
         */
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapIsTracked() throws Exception {
        TrackerPrefs.saveAppVersion(app);
        TrackerPrefs.saveDownloadCount(app, 1);
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class),
                PackageManager.GET_META_DATA);
        assertEquals(MimezaPushReceiver.class.getName(), info.metaData.getString("callback_receiver"));
        // The service's metadata names the app's receiver; swapping in CallbackRecorder lets the
        // test see the tap callback.
        info.metaData.putString("callback_receiver", CallbackRecorder.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        CallbackRecorder.received = null;

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ad2csrc", "1")
                .putExtra("title", "Sale").putExtra("message", "Half price").putExtra("r", "campaign=42")
                .putExtra("image_url", "http://127.0.0.1:" + server.port() + "/image.png");
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, message).create();
        service.startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both the notification with id 42 and the receive event are needed before checking, as
        // the image download and the event post run asynchronously.
        await(() -> shadowOf(notifications).getNotification(42) != null && server.received("/event.php").size() == 1);
        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("Sale", shadowOf(shown).getContentTitle());
        assertEquals(1, server.received("/image.png").size());
        TrackerServer.Request receive = server.received("/event.php").get(0);
        assertEquals("1", receive.query("af_pushreceive"));
        assertEquals("campaign=42", receive.json().getString("af_r"));

        // Replaying the notification's saved content intent into the same service simulates a tap.
        service.withIntent(shadowOf(shown.contentIntent).getSavedIntent()).startCommand(0, 2);
        await(() -> server.received("/event.php").size() == 2 && CallbackRecorder.received != null);
        TrackerServer.Request open = server.received("/event.php").get(1);
        assertEquals("1", open.query("af_pushopen"));
        assertEquals("campaign=42", open.json().getString("af_r"));
        // The tap sends af_pushopen with the same af_r and forwards the message to the callback
        // receiver with its title.
        assertEquals(PushService.ACTION_PUSH_RECEIVER, CallbackRecorder.received.getAction());
        assertEquals("Sale", CallbackRecorder.received.getStringExtra("title"));
    }

    public static class DeepLinkActivity extends MimezaDeepLinkingActivity {
        /**
         * Set by onHandleUri so the test can see which Uri reached the handler.
         */
        Uri handled;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place while the base class sets
            // up the activity.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onHandleMimezaUri(Uri uri) {
            handled = uri;
        }
    }

    @Test
    public void deepLinkIsTrackedUntilItsTimerStops() throws Exception {
        TrackerPrefs.saveAppVersion(app);
        TrackerPrefs.saveDownloadCount(app, 1);
        Uri link = Uri.parse("obrirel://campaign?af_cid=7&ad2csrc=1&type=a&eventid=9");
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).create().get();
        assertEquals(link, activity.handled);
        // af_cid is taken out as the reid, and the rest of the link's query is stored with
        // af_webopen=1 appended.
        assertEquals("&ad2csrc=1&type=a&eventid=9&af_webopen=1", TrackerPrefs.getWebOpenParms(app));
        assertEquals("7", TrackerPrefs.getReid(app));
        assertTrue(TrackerPrefs.isPnsTimer(app));

        await(() -> server.received("/event.php").size() == 1);
        TrackerServer.Request webOpen = server.received.get(0);
        assertEquals("7", webOpen.query("af_cid"));
        assertEquals("1", webOpen.query("af_webopen"));
        assertEquals("9", webOpen.query("eventid"));
        assertEquals("af_webopen", webOpen.json().getString("af_event"));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The deep link schedules an alarm; its saved intent is what stops the timer.
        Intent stopTimer = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        ServiceController<PushService> timer = Robolectric.buildService(PushService.class, stopTimer).create();
        Field looper = LooperService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        // The service's private looper gives its worker thread, so the test can check that thread
        // ends.
        Thread worker = ((Looper) looper.get(timer.get())).getThread();
        timer.startCommand(0, 1);
        // the service clears the flag, then the parameters, on its own thread
        await(() -> !TrackerPrefs.isPnsTimer(app) && "".equals(TrackerPrefs.getWebOpenParms(app)));
        timer.destroy();
        // Destroying the service must let its worker thread end within 5 s.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void registrationResultTracksTheInstallWithItsToken() throws Exception {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // Installing this package makes the referrer path request push registration.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("735102000001", register.getStringExtra("sender"));
        assertTrue(TrackerPrefs.isRegistering(app));
        // The install is not sent until a registration token arrives.
        assertTrue(server.received.isEmpty());

        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token-1");
        Robolectric.buildService(PushService.class, registration).create().startCommand(0, 1);
        // The registration result sends the held install, and the download count becomes 1.
        await(() -> TrackerPrefs.getDownloadCount(app) == 1);
        assertEquals("token-1", GcmHelper.getRegistrationId(app));
        assertEquals("token-1", TrackerPrefs.getRegistrationId(app));
        TrackerServer.Request install = server.received("/install.php").get(0);
        assertEquals("token-1", install.json().getString("af_devicetoken"));
        // The install carries the new token and the utm_source from the earlier referrer.
        assertEquals("ads", install.query("utm_source"));
    }
}
