/*
 * Fills in the sign-up form and reads back the toast the activity shows for each attempt.
 * Validation failures, a taken name or email, and a missing network each stop the attempt.
 * Successful sign-ups are checked against Parse by logging in with the same credentials. Every
 * path that leaves the screen must start a login screen that clears the task and must finish this
 * activity.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.obrirel.R;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test starts on a fresh activity, and
     * tests that finish it set up another one.
     */
    private SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Types the form, taps Sign up and answers the toast shown, or null. */
    private String signUp(String name, String email, String password, String confirm) {
        // Resetting first means a null result shows that this attempt produced no toast.
        ShadowToast.reset();
        field(R.id.et_user_name).setText(name);
        field(R.id.et_email).setText(email);
        field(R.id.et_password).setText(password);
        field(R.id.et_cnf_password).setText(confirm);
        activity.findViewById(R.id.btn_signup).performClick();
        // Runs what the click posted to the main thread, so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertBackToLogin() {
        // getNextStartedActivity consumes the intent and returns null when nothing was started,
        // which makes the next line throw.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpFromTheLoginScreenCreatesTheAccountAndReturnsToLogin() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.btn_signup).performClick();
        // The sign-up screen is built from the intent that the login button started, so it runs
        // with whatever that intent carries.
        activity = Robolectric.buildActivity(SignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        assertEquals("The verification email has been sent to your email id.",
                signUp("sam", "sam@mail.example", "secret1", "secret1"));
        assertBackToLogin();
        // A login with the same credentials must succeed. The new account carries the email
        // entered, free_user true and promo_code "0".
        ParseUser user = ParseUser.logIn("sam", "secret1");
        assertEquals("sam@mail.example", user.getString("email"));
        assertTrue(user.getBoolean("free_user"));
        assertEquals("0", user.getString("promo_code"));
    }

    @Test
    public void eachTapNamesTheFirstFieldThatFailsAndSendsNothing() {
        // Fields are checked in this order: name, email present, email form, password present,
        // password length, confirm present, confirm length, match. Each call fixes the field that
        // the previous call named.
        assertEquals("Please enter user name.", signUp("", "", "", ""));
        assertEquals("Please enter email id.", signUp("tom", "", "", ""));
        assertEquals("Please enter your valid email id.", signUp("tom", "tom@", "", ""));
        assertEquals("Please enter password.", signUp("tom", "tom@mail.example", "", ""));
        // Five characters fail and six pass, as the later calls show.
        assertEquals("Password length must be 6 or longer.", signUp("tom", "tom@mail.example", "12345", ""));
        assertEquals("Please enter confirm password.", signUp("tom", "tom@mail.example", "123456", ""));
        assertEquals("Confirm Password length must be greater than 6",
                signUp("tom", "tom@mail.example", "123456", "12345"));
        assertEquals("Password do not match. Please try again.",
                signUp("tom", "tom@mail.example", "123456", "1234567"));
        // A mismatch clears both password fields and keeps the rest.
        assertEquals("", field(R.id.et_password).getText().toString());
        assertEquals("", field(R.id.et_cnf_password).getText().toString());
        assertEquals("tom", field(R.id.et_user_name).getText().toString());

        // With no active network, an attempt whose fields all pass stops with the connection
        // error.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.err_internet_connection_error),
                signUp("tom", "tom@mail.example", "123456", "123456"));
        // Nothing was started and no account exists, so logIn must throw.
        assertNull(shadowOf(activity).getNextStartedActivity());
        try {
            ParseUser.logIn("tom", "123456");
            throw new AssertionError("an account was made");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void aTakenNameOrEmailClearsThatFieldOnly() {
        signUp("uma", "uma@mail.example", "secret1", "secret1");
        assertBackToLogin();
        activity = Robolectric.setupActivity(SignupActivity.class);
        // A name that differs only in case from the one just registered counts as taken, and only
        // the name field is cleared.
        assertEquals(activity.getString(R.string.err_user_already_taken),
                signUp("UMA", "uma2@mail.example", "secret1", "secret1"));
        assertEquals("", field(R.id.et_user_name).getText().toString());
        assertEquals("uma2@mail.example", field(R.id.et_email).getText().toString());
        // The same holds for an email that differs only in case, and this time only the email
        // field is cleared.
        assertEquals(activity.getString(R.string.err_email_already_taken),
                signUp("uma2", "Uma@mail.example", "secret1", "secret1"));
        assertEquals("uma2", field(R.id.et_user_name).getText().toString());
        assertEquals("", field(R.id.et_email).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEdgeSpaceRemovesEverySpaceOfNameAndEmail() {
        // A space inside the name is kept. A space at either end makes the field drop every space
        // and move the cursor to the end of what remains, here position 3.
        field(R.id.et_user_name).setText("to m");
        assertEquals("to m", field(R.id.et_user_name).getText().toString());
        field(R.id.et_user_name).setText("to m ");
        assertEquals("tom", field(R.id.et_user_name).getText().toString());
        assertEquals(3, field(R.id.et_user_name).getSelectionStart());
        field(R.id.et_email).setText(" a b@mail.example");
        assertEquals("ab@mail.example", field(R.id.et_email).getText().toString());
    }

    @Test
    public void backIconAndBackKeyOpenAFreshLoginScreen() {
        // The back icon and the back key leave the same way. The second case needs a fresh
        // activity, because the first one is finishing.
        activity.findViewById(R.id.iv_back).performClick();
        assertBackToLogin();
        activity = Robolectric.setupActivity(SignupActivity.class);
        activity.onBackPressed();
        assertBackToLogin();
    }
}
