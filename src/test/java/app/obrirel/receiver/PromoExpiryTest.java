/*
 * Checks that HomeActivity turns a stored promo expiry date into an alarm, and that the alarm's
 * broadcast returns the user to the unpaid state. promoUser puts AppPreference into a paid promo
 * state before each test. startHome builds HomeActivity and polls the shadow alarm manager, since
 * the alarm is set from a thread of its own. It then tears the activity down and returns whatever
 * alarm is pending. Firing the alarm delivers the broadcast, whose effects show after the main
 * looper is idled.
 */
package app.obrirel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.norvibex.common.Globals;
import app.obrirel.preferences.AppPreference;
import app.obrirel.ui.activity.HomeActivity;
import app.obrirel.widget.ProgressDialogUtil2;

@RunWith(RobolectricTestRunner.class)
public class PromoExpiryTest {

    private final AppPreference prefs = AppPreference.getInstance();
    /**
     * Set by startHome and used afterwards to fire the alarm it found.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void promoUser() {
        Globals.appContext = RuntimeEnvironment.getApplication();
        // Cleared first, so the values set below are the only stored state.
        prefs.clearAllData();
        // a HomeActivity of an earlier test class may have left its progress dialog showing
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        prefs.setFreeUser(false);
        prefs.setSlowMotion(true);
        prefs.setGps(true);
        prefs.setPromoCode("AB12CD");
    }

    /**
     * Starts HomeActivity, waits (bounded by waitMs) for its start thread to set an alarm, and
     * closes it through its own pause/destroy; the alarm or null.
     */
    private ShadowAlarmManager.ScheduledAlarm startHome(long waitMs) throws InterruptedException {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        alarms = shadowOf((AlarmManager) home.get().getSystemService(Context.ALARM_SERVICE));
        // A wall-clock bound: the loop ends as soon as an alarm appears, so the full wait is spent
        // only when none is set.
        long end = System.currentTimeMillis() + waitMs;
        while (alarms.peekNextScheduledAlarm() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        home.pause().stop().destroy();
        // Runs work posted during teardown before the alarm list is read.
        ShadowLooper.idleMainLooper();
        // Null when no alarm was set within waitMs.
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void storedExpiryDateSetsAlarmWhoseBroadcastResetsToFreeUser() throws Exception {
        prefs.setExpDate("2031-03-09");
        ShadowAlarmManager.ScheduledAlarm alarm = startHome(10000);
        assertNotNull("no alarm set at start", alarm);
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so the expected trigger is midnight at the start of the
        // stored day in the default time zone.
        day.clear();
        day.set(2031, Calendar.MARCH, 9);
        assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Android 12+ (the manifest targets 34) refuses a PendingIntent that is neither mutable nor immutable
        assertTrue(shadowOf(alarm.operation).isImmutable());

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals("Your promo code expired.", ShadowToast.getTextOfLatestToast());
        // The broadcast turns off slow motion and GPS, sets the code to "0" and records that the
        // expiry message was shown.
        assertTrue(prefs.isFreeUser());
        assertFalse(prefs.isSlowMotion());
        assertFalse(prefs.isGps());
        assertEquals("0", prefs.getPromoCode());
        assertTrue(prefs.isPromoExpMess());

        // the message was given: later starts set no alarm
        assertNull(startHome(1500));
    }

    @Test
    public void noStoredDateSetsNoAlarm() throws Exception {
        // With no stored date, nothing is scheduled within the 1.5 s bound.
        assertNull(startHome(1500));
    }
}
