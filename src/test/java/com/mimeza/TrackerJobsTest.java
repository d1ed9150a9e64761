package com.mimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.standin.TrackerServer;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerPrefs;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class TrackerJobsTest extends TrackerRun {

    @Test
    public void installReferrerIsAttributedOncePerVersion() throws Exception {
        String publisher = Base64.encodeToString("pub-42".getBytes(), Base64.NO_WRAP);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "af_publisher=" + publisher + "&utm_source=ads");
        app.sendBroadcast(referrer);
        await(() -> TrackerPrefs.getDownloadCount(app) == 1 && !(Boolean) get(MimezaAppDownloadTracker.class, "taskRunning"));

        assertEquals("ping.example", server.received.get(0).host);
        TrackerServer.Request install = server.received.get(1);
        assertEquals("POST", install.method);
        assertEquals("/global/install.php", install.path());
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

        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(2, server.received.size());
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
        assertEquals("1", page.getString("af_mode"));

        server.close();
        MimezaInAppTracker.inAppEventTrackerViewName(app, "store", null, "purchase", "tx-9", "4.99", 2, "EUR", null);
        await(() -> {
            List<?> rows = store.getTrackerObjects(app);
            return rows.size() == 1 && ((TrackerItem) rows.get(0)).getMode() == 0;
        });
        TrackerItem queued = (TrackerItem) store.getTrackerObjects(app).get(0);
        assertEquals("EUR", queued.getPCurrency());
        assertEquals(2, queued.getPQty());

        server = new TrackerServer();
        TrackerConfig.installUrlBase = server.installUrlBase();
        MimezaInAppTracker.refreshOfflineQueue(app);
        await(() -> server.received("/event.php").size() == 1 && store.getTrackerObjects(app).isEmpty());
        JSONObject purchase = server.received.get(0).json();
        assertEquals("0", purchase.getString("af_event"));
        assertEquals("purchase", purchase.getString("af_pevent"));
        assertEquals("tx-9", purchase.getString("af_ptid"));
        assertEquals("4.99", purchase.getString("af_pamount"));
        assertEquals("EUR", purchase.getString("af_pcurrency"));
        assertEquals("2", purchase.getString("af_pqty"));
        assertTrue(purchase.has("af_timeout"));
    }
}
