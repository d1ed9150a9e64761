/*
 * Runs LoginActivity against local Parse accounts. Each test signs up accounts with account(),
 * fills the form through logIn(), and reads the toast, the dialog or the started activity. Before
 * each test the Parse session and the app preferences are cleared and a fresh activity is started,
 * so no login carries over. Success means TutorialActivity starts, the login screen finishes, and
 * the account's features are copied into AppPreference.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.norvibex.common.settings.PreferenceHelper;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;
import app.obrirel.preferences.PreferenceKey;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;
    /**
     * The same singleton the activity writes to, so the values it stores are read here.
     */
    private final AppPreference prefs = AppPreference.getInstance();

    @Before
    public void open() {
        // Clears any session left by an earlier test.
        ParseUser.logOut();
        prefs.clearAllData();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    /** An account as the sign-up screen makes it, password secret1, with the given fields on top. */
    private static void account(String name, Object... fields) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name + "@mail.example");
        user.setPassword("secret1");
        // Defaults that the pairs given after the name override, such as user_status 1 for a
        // blocked account.
        user.put("free_user", true);
        user.put("promo_code", "0");
        user.put("user_status", 0);
        // Fields come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        user.signUp();
        // Logged out, so the login under test makes its own session.
        ParseUser.logOut();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Types the form, taps Log in and answers the toast shown, or null. */
    private String logIn(String name, String password, String promo) {
        // Reset so an earlier toast is not taken as this attempt's answer.
        ShadowToast.reset();
        field(R.id.et_user_name).setText(name);
        field(R.id.et_password).setText(password);
        field(R.id.et_promo_code).setText(promo);
        activity.findViewById(R.id.btn_login).performClick();
        // Runs what the click posted, so the toast, dialog or started activity is in place.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertTutorialOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logInStoresTheAccountsFeaturesAndOpensTheTutorial() throws Exception {
        // gps true and slow_motion false must reach the preferences as given; the free flag comes
        // from the defaults.
        account("lia", "gps", true, "slow_motion", false);
        assertNull(logIn("lia", "secret1", ""));
        assertTutorialOpened();
        assertEquals("lia", prefs.getUserName());
        assertTrue(prefs.isGps());
        assertFalse(prefs.isSlowMotion());
        assertTrue(prefs.isFreeUser());
        assertTrue(PreferenceHelper.get(PreferenceKey.PREVIEW_PREFERENCE.toString(), false));
    }

    @Test
    public void theAccountsOwnPromoCodeUnlocksEveryFeature() throws Exception {
        // A typed promo code matching the account's code, with a far future date, makes the user
        // paid with every feature.
        account("max", "promo_code", "PRO123", "promo_exp_date", "2999-01-01");
        logIn("max", "secret1", "PRO123");
        assertTutorialOpened();
        assertFalse(prefs.isFreeUser());
        assertTrue(prefs.isSlowMotion() && prefs.isGps());
        assertEquals("PRO123", prefs.getPromoCode());
        assertEquals("2999-01-01", prefs.getExpDate());
    }

    @Test
    public void anExpiredPromoAsksBeforeLoggingInWithoutIt() throws Exception {
        account("ned", "promo_code", "OLD123", "promo_exp_date", "2000-01-01");
        // An empty promo field against an expired code on the account brings up a dialog first.
        logIn("ned", "secret1", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ttl_expire_promo), shadowOf(dialog).getTitle());
        // Negative: the dialog closes, nothing starts and no user name is stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs.getUserName());

        logIn("ned", "secret1", "");
        // Positive: login goes on without the promo, and the account's code is reset to "0" on the
        // server, as a fresh Parse login confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTutorialOpened();
        assertEquals("0", prefs.getPromoCode());
        assertTrue(prefs.isFreeUser());
        assertEquals("0", ParseUser.logIn("ned", "secret1").getString("promo_code"));
    }

    @Test
    public void eachRefusalShowsItsMessageAndStaysOnTheScreen() throws Exception {
        // Three accounts: one with an unverified email, one blocked by status 1, and one with the
        // defaults only.
        account("ola", "emailVerified", false);
        account("pia", "user_status", 1);
        account("quin");
        // Each attempt trips a single check and answers with that check's toast.
        assertEquals("Please enter user name.", logIn("", "", ""));
        assertEquals("Please enter password.", logIn("ola", "", ""));
        assertEquals("Wrong password.", logIn("ola", "12345", ""));
        assertEquals("Please enter valid promo code.", logIn("ola", "secret1", "AB12C"));
        assertEquals(activity.getString(R.string.msg_enter_valid_user_name_password), logIn("ola", "secret2", ""));
        assertEquals("Please verify your email address.", logIn("ola", "secret1", ""));
        assertEquals("User has been blocked.", logIn("pia", "secret1", ""));
        assertEquals("Promo code is expired.", logIn("quin", "secret1", "XYZ999"));
        // Offline last, so even a known name and password get the connection error.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.err_internet_connection_error), logIn("ola", "secret1", ""));
        // None of the attempts opened a screen or stored a user.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs.getUserName());
    }

    @Test
    public void forgotPasswordMailsOnlyAKnownEmail() throws Exception {
        account("ray");
        activity.findViewById(R.id.tv_forgot_password).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_email_id), shadowOf(dialog).getTitle());
        EditText email = (EditText) dialog.findViewById(R.id.et_email_id);
        // Pairs of typed text and expected toast: empty, malformed, unregistered, and finally the
        // account's own address with a leading space.
        String[][] answers = {
                {"", "Please enter email id."},
                {"ray@", "Please enter your valid email id."},
                {"who@mail.example", activity.getString(R.string.err_email_not_registered)},
                {" ray@mail.example", "The confirmation email has been sent to your email id to reset your password."}};
        for (String[] answer : answers) {
            assertTrue(dialog.isShowing());
            email.setText(answer[0]);
            // Each press runs the check; the dialog stays open on errors and closes once the mail
            // is sent.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
        // The leading space has been trimmed from the field.
        assertEquals("ray@mail.example", email.getText().toString());
        assertFalse(dialog.isShowing());
    }
}
