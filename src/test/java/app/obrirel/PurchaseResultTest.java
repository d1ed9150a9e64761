/*
 * Drives HomeActivity, FullscreenVlcPlayer and PreferencesActivity through a PaidUserDialog prompt
 * and the purchase screen it starts. Each test opens hosts with open and shows a prompt with
 * prompt. It then calls answer with a result code and response_code that are either made up or
 * taken from the real purchase screen, and reads back the message of any new alert dialog.
 * AppPreference, the logged-in ParseUser and the network are shared state, reset in freeUser or
 * inside the test. Every opened screen is destroyed in close.
 */
package app.obrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dalrivex.rcinapp.v3.ASInAppPurchaseActivity;
import app.norvibex.common.Globals;
import app.obrirel.dialogs.PaidUserDialog;
import app.obrirel.preferences.AppPreference;
import app.obrirel.preferences.PreferencesActivity;
import app.obrirel.ui.activity.FullscreenVlcPlayer;
import app.obrirel.ui.activity.HomeActivity;
import app.obrirel.widget.ProgressDialogUtil2;

/** The purchase result as Android hands it back to the three screens that prompt for a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseResultTest {

    private static final List<Class<? extends Activity>> HOSTS =
            List.of(HomeActivity.class, FullscreenVlcPlayer.class, PreferencesActivity.class);
    /**
     * Compared with assertEquals, so the message must match character for character, spacing
     * included.
     */
    private static final String PURCHASED = "You have successfully purchase  product.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single instance that the screens also write to, cleared before each test.
     */
    private final AppPreference prefs = AppPreference.getInstance();
    /**
     * Holds every screen that open creates, so close can take each one down after the test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void freeUser() {
        Globals.appContext = app;
        prefs.clearAllData();
        // a HomeActivity of an earlier test class may have left its progress dialog showing
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        prefs.setFreeUser(true);
        // Each test starts with no account logged in;
        // purchaseThatCannotBeSavedTellsWhyAndUnlocksNothing relies on this.
        ParseUser.logOut();
        // drawing advances the clock 15 ms a frame; at 1 ms HomeActivity stays on its splash (its
        // camera start after 500 ms is the recorder's job)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
    }

    @After
    public void close() {
        for (ActivityController<? extends Activity> screen : opened) {
            screen.pause().stop().destroy();
        }
        // Runs work that the teardown posted, so it cannot fire in the next test.
        ShadowLooper.idleMainLooper();
    }

    private Activity open(Class<? extends Activity> type) {
        // the player is always opened on a file
        Intent intent = new Intent(app, type).putExtra("path", app.getFilesDir() + "/none.mp4");
        opened.add(Robolectric.buildActivity(type, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private static AlertDialog prompt(Activity host, String type) {
        AlertDialog dialog = new PaidUserDialog(host, type).create();
        dialog.show();
        return dialog;
    }

    /**
     * The user presses OK on the prompt; the purchase screen it starts answers resultCode and
     * response_code (null: the real purchase screen answers), handed back as Android does. The
     * message of the dialog the host then shows, or null if it shows none.
     */
    private static String answer(Activity host, AlertDialog prompt, int resultCode, Integer response) {
        // The click starts the purchase screen for a result, and idling runs any posted work
        // before the started intent is read.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        // The made-up result echoes the started intent's extras, as the real screen does, plus
        // response_code. An Integer selects the Serializable putExtra, so null is stored without
        // unboxing.
        Intent result = new Intent().putExtras(started).putExtra("response_code", response);
        if (response == null) {
            // Only create is run, since the screen has set its result by then; its result code and
            // intent replace the made-up ones.
            Activity screen = Robolectric.buildActivity(ASInAppPurchaseActivity.class, started).create().get();
            resultCode = shadowOf(screen).getResultCode();
            result = shadowOf(screen).getResultIntent();
        }
        // Comparing the latest dialog before and after the result shows whether the host showed a
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // receiveResult finds the request code the host used for this intent and delivers the
        // result under that code.
        shadowOf(host).receiveResult(started, resultCode, result);
        ShadowLooper.idleMainLooper();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : String.valueOf(shadowOf(after).getMessage());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. It is sent as touch events so
        // the view's own touch handling sees it, not only a click listener.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void placeholderKeyGivesTheKeyErrorThatEachScreenShows() {
        Activity player = open(FullscreenVlcPlayer.class);
        // For a free user, a tap on the wheel prompts for slow motion.
        tap(player.findViewById(R.id.wheel));
        AlertDialog slowMotion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ttl_slow_motion), shadowOf(slowMotion).getTitle().toString());
        String keyError = app.getString(R.string.error_msg_base64key);
        // The 0 result code is replaced by the real screen's result, and the key error then
        // appears as the dialog message.
        assertEquals(keyError, answer(player, slowMotion, 0, null));
        for (Class<? extends Activity> type : List.of(HomeActivity.class, PreferencesActivity.class)) {
            Activity host = open(type);
            // The other two hosts show the same message for a PAID_USER prompt.
            assertEquals(type.getSimpleName(), keyError, answer(host, prompt(host, PaidUserDialog.PAID_USER), 0, null));
        }
    }

    @Test
    public void eachOtherResultShowsItsMessage() {
        // Each row pairs a response_code with its expected message; 50004 expects null, meaning
        // the host shows no new dialog.
        Object[][] codes = {
                {50002, app.getString(R.string.error_msg_package_name)},
                {50003, app.getString(R.string.error_msg_not_support_inapp)},
                {50009, app.getString(R.string.error_msg_not_support_subs)},
                {50007, "You have successfully consume  product."},
                {50008, "You have failed to consume  product."},
                {50010, "Your subsription is continue for id  product."},
                {50005, "Error is occured 50005"},
                {50004, null},
        };
        for (Class<? extends Activity> type : HOSTS) {
            Activity host = open(type);
            // One host takes every code in turn; answer compares against the latest dialog, so
            // dialogs left open earlier do not matter.
            for (Object[] code : codes) {
                assertEquals(type.getSimpleName() + " " + code[0], code[1],
                        answer(host, prompt(host, PaidUserDialog.GPS), Activity.RESULT_OK, (Integer) code[0]));
            }
            // a purchase screen that was left, and a prompt without a product (request code 100), show nothing
            assertNull(answer(host, prompt(host, PaidUserDialog.GPS), Activity.RESULT_CANCELED, 50002));
            assertNull(answer(host, prompt(host, PaidUserDialog.PROMO_CODE), Activity.RESULT_OK, 50002));
        }
    }

    @Test
    public void purchaseIsSavedOnTheAccountThenUnlocksTheFeature() throws Exception {
        ParseUser user = new ParseUser();
        // The name differs on each run because signUp fails for a username that is already taken.
        user.setUsername("buyer" + System.nanoTime());
        user.setPassword("secret1");
        user.signUp();
        String[][] types = {{PaidUserDialog.PAID_USER, "free_user"}, {PaidUserDialog.SLOW_MOTION, "slow_motion"},
                {PaidUserDialog.GPS, "gps"}};
        for (Class<? extends Activity> type : HOSTS) {
            Activity host = open(type);
            for (String[] t : types) {
                // freeUser logs the user out, so the account is logged in again and its flags are
                // reset and saved before each purchase.
                freeUser();
                user = ParseUser.logIn(user.getUsername(), "secret1");
                user.put("free_user", true);
                user.put("slow_motion", false);
                user.put("gps", false);
                user.save();
                assertEquals(type.getSimpleName(), PURCHASED, answer(host, prompt(host, t[0]), Activity.RESULT_OK, 50006));
                boolean saved = ParseUser.logIn(user.getUsername(), "secret1").getBoolean(t[1]);
                // After the purchase, the bought flag is true on the account, except free_user,
                // which a paid-user purchase sets to false.
                assertEquals(t[1], !t[1].equals("free_user"), saved);
                // Locally only the bought feature changes: for slow_motion, isSlowMotion becomes
                // true while isFreeUser stays true and isGps stays false.
                assertEquals(t[1], !prefs.isFreeUser(), t[1].equals("free_user"));
                assertEquals(t[1], prefs.isSlowMotion(), t[1].equals("slow_motion"));
                assertEquals(t[1], prefs.isGps(), t[1].equals("gps"));
            }
            if (host instanceof FullscreenVlcPlayer) {
                // the wheel now turns: a tap on it prompts no more
                AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
                tap(host.findViewById(R.id.wheel));
                assertEquals(message, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }

    @Test
    public void purchaseThatCannotBeSavedTellsWhyAndUnlocksNothing() {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        for (Class<? extends Activity> type : HOSTS) {
            Activity host = open(type);
            // After freeUser no user is logged in, so the purchase cannot be stored on an account
            // and a toast says so.
            answer(host, prompt(host, PaidUserDialog.SLOW_MOTION), Activity.RESULT_OK, 50006);
            assertEquals("no user logged in", ShadowToast.getTextOfLatestToast());
            // With a null active network, the screen reports a connection error instead.
            shadowOf(network).setActiveNetworkInfo(null);
            answer(host, prompt(host, PaidUserDialog.SLOW_MOTION), Activity.RESULT_OK, 50006);
            assertEquals(app.getString(R.string.err_internet_connection_error), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.isSlowMotion());
            assertTrue(prefs.isFreeUser());
            // The network is restored so the next host starts online.
            shadowOf(network).setActiveNetworkInfo(online);
        }
    }
}
