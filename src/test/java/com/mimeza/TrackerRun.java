/*
 * Gives each Robolectric test of the tracking SDK a start like a new process. Before each test it
 * fixes the device's ANDROID_ID, ties the in-app tracker's handler to the main looper, clears the
 * SDK's statics and starts a TrackerServer. The SDK reaches that server both through
 * TrackerConfig.installUrlBase and as the JVM's HTTP proxy, and the server's socket is closed
 * after each test. Subclasses drive asynchronous work with await, which idles the main looper, and
 * read private statics with get.
 */
package com.mimeza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.afflepushtracker.MimezaNotificationConfigurator;
import com.mimeza.standin.TrackerServer;
import com.mimeza.tracker.BitmapCache;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerPrefs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh app process with the stand-in tracking server, reached as the SDK's host and ping proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerRun {
    protected Application app;
    protected TrackerServer server;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the device id in built URLs predictable: TrackerSettingsTest
        // expects its Base64 form as af_udid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d4c0ffee42");
        // the in-app tracker's handler lives on the looper of its first caller: the main thread, as in the app
        MimezaInAppTracker.getLooper();
        // the SDK's statics outlive a test in the shared sandbox: start each as a new process would
        reset(TrackerPrefs.class, "cachedPrefs");
        // reset writes false into boolean fields, 0L into long fields and null into all others, so
        // only boolean, long or reference fields may be listed; a field of any other primitive
        // type makes Field.set throw and the test fails in setup.
        reset(MimezaAppDownloadTracker.class, "settingsFetched", "taskRunning", "waitingTaskRunning");
        reset(MimezaInAppTracker.class, "trackerSession", "trackerStorage", "offlineQueue", "appContext",
                "previousPage", "sending", "lastTimeIn");
        reset(TrackerStore.class, "instance");
        reset(MimezaNotificationConfigurator.class, "instance");
        reset(BitmapCache.class, "instance");
        server = new TrackerServer();
        TrackerConfig.installUrlBase = server.installUrlBase();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    protected void await(Callable<Boolean> done) throws Exception {
        // done is checked before each round, so a condition that already holds returns without
        // idling; after 500 rounds of idling plus a 20 ms sleep the assertion fails the test.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means name must be a static field.
        return field.get(null);
    }

    private static void reset(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? false : type == long.class ? (Object) 0L : null);
        }
    }
}
