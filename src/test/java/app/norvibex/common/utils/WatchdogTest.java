/*
 * Checks two timers. SleepAndWake calls back once after its delay. The shared Watchdog calls its
 * watchables on the main thread until it is stopped, and then closes them.
 */
package app.norvibex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    /**
     * Robolectric's main looper runs posted work only when it is idled, so idleFor sets how much
     * time has passed.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Test
    public void sleepAndWakeWakesOnceAfterTheDelay() {
        final int[] wakes = {0};
        new SleepAndWake(() -> wakes[0]++, 1000);
        main.idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(0, wakes[0]);
        main.idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, wakes[0]);
    }

    @Test
    public void watchablesAreCheckedOnTheMainThreadAndClosedOnStop() throws Exception {
        // A concurrent list, so entries added from a thread other than the test's are still seen
        // safely.
        final List<String> calls = new CopyOnWriteArrayList<>();
        Watchdog.getInstance().add(new Watchdog.Watchable() {
            public void onWatchdogCheck(long when) {
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? "check" : "off main");
            }

            public void onWatchdogClose() {
                calls.add("close");
            }
        }, 20);
        // The watchdog is timed in real time, not by the looper clock, so the test sleeps and then
        // idles the main looper to run the checks posted there.
        Thread.sleep(200);
        main.idle();
        assertTrue(calls.size() > 1);
        assertFalse(calls.contains("off main") || calls.contains("close"));
        // Stopping the shared instance also keeps a running watchdog from reaching later tests.
        Watchdog.stopInstance();
        Thread.sleep(200);
        main.idle();
        assertEquals("close", calls.get(calls.size() - 1));
    }
}
