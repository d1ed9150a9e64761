/*
 * Drives ParseUtils' sign-up, login, password reset, promo and update calls as the screens do,
 * each reporting through an IParseQueryResult. Every helper makes a fresh Answer and makes the
 * call. It then asserts that nothing has answered yet, idles the main looper so the posted
 * callback runs, and returns what was recorded. Failures carry a ParseException whose message is
 * matched against string resources. Refused logins instead arrive through the success callback as
 * a JSON string with status 201 and one flag. Users signed up early in a test are logged in later
 * in the same test.
 */
package app.obrirel.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.obrirel.R;
import app.obrirel.interfaces.IParseQueryResult;

@RunWith(RobolectricTestRunner.class)
public class ParseUtilsTest {

    /** Records the answer as the screens get it. */
    static class Answer implements IParseQueryResult {
        /**
         * A boxed Boolean, so null means no answer yet; done relies on that to prove the callback
         * came later.
         */
        Boolean success;
        Object obj;

        @Override
        public void onParseQuerySuccess(Object obj) {
            success = true;
            this.obj = obj;
        }

        @Override
        public void onParseQueryFail(Object obj) {
            success = false;
            this.obj = obj;
        }
    }

    private final ParseUtils utils = ParseUtils.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    private Answer done(Answer answer) {
        // The call must not answer synchronously; a callback run inside the call would fail here.
        assertNull("answered before the call returned", answer.success);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private Answer signUp(String name, String email, Object... fields) {
        HashMap<String, Object> values = new HashMap<>();
        // The map's password has a trailing space and differs from the password argument; the
        // login checks below accept only the argument's value.
        values.put("password", "secret1 ");
        // The default status is 0; extra fields are put afterwards, so a caller can override it.
        values.put("user_status", 0);
        // The fields come as key, value pairs; an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        Answer answer = new Answer();
        utils.onSignUpPQuery(answer, name, "secret1", email, values);
        return done(answer);
    }

    private Answer login(String name, String password, String promo) {
        Answer answer = new Answer();
        utils.onLoginPromo(answer, name, password, false, promo);
        return done(answer);
    }

    private String message(Answer answer) {
        assertFalse(answer.success);
        // The failure object must be a ParseException, or the cast throws.
        return ((ParseException) answer.obj).getMessage();
    }

    @Test
    public void signUpRefusesTakenNameOrEmailAndLogInChecksPassword() {
        assertTrue(signUp("ann", "ann@x.org").success);
        // Names are compared without case, so "ANN" collides with "ann"; the next line shows that
        // emails are too.
        assertTrue(message(signUp("ANN", "other@x.org")).startsWith(context.getString(R.string.err_user_already)));
        assertTrue(message(signUp("bob", "Ann@x.org")).startsWith(context.getString(R.string.err_email_already)));

        // The spaced password and an unknown user both get the same invalid-parameter message, so
        // the two cases look alike to the caller.
        assertTrue(message(login("ann", "secret1 ", "")).equalsIgnoreCase(context.getString(R.string.err_invalid_parameter)));
        assertTrue(message(login("nobody", "secret1", "")).equalsIgnoreCase(context.getString(R.string.err_invalid_parameter)));
        Answer answer = login("ann", "secret1", "");
        assertEquals("ann", ((ParseUser) answer.obj).getUsername());
        // The user handed back carries no password field.
        assertFalse(((ParseUser) answer.obj).has("password"));
        // A successful login makes that user the current one.
        assertEquals(answer.obj, ParseUser.getCurrentUser());

        Answer reset = new Answer();
        utils.onForgotPasswordPQuery(reset, "ann@x.org");
        assertTrue(done(reset).success);
        reset = new Answer();
        utils.onForgotPasswordPQuery(reset, "who@x.org");
        assertTrue(message(done(reset)).startsWith(context.getString(R.string.err_no_user_found)));
    }

    @Test
    public void loginIsRefusedWithStatus201ForUnverifiedBlockedOrWrongPromo() throws Exception {
        signUp("cid", "cid@x.org", "emailVerified", false);
        signUp("dan", "dan@x.org", "user_status", 1);
        signUp("eve", "eve@x.org", "promo_code", "ABC123", "promo_exp_date", "2999-01-01");
        signUp("fay", "fay@x.org", "promo_code", "OLD123", "promo_exp_date", "2000-01-01");

        // "varified" is the key as the code sends it; an unverified email refuses with false,
        // while a blocked status refuses with true.
        assertRefused(login("cid", "secret1", ""), "varified", false);
        assertRefused(login("dan", "secret1", ""), "blocked", true);
        // A wrong code and an expired matching code are both refused with valid_promo false.
        assertRefused(login("eve", "secret1", "XYZ999"), "valid_promo", false);
        assertRefused(login("fay", "secret1", "OLD123"), "valid_promo", false);
        // None of the refused logins set a current user.
        assertNull(ParseUser.getCurrentUser());
        assertEquals("ABC123", ((ParseUser) login("eve", "secret1", "ABC123").obj).getString("promo_code"));
    }

    private void assertRefused(Answer answer, String key, boolean value) throws Exception {
        assertTrue(answer.success);
        JSONObject json = new JSONObject((String) answer.obj);
        assertEquals(201, json.getInt("status"));
        assertEquals(value, json.getBoolean(key));
    }

    @Test
    public void expiredPromoIsFlaggedAndCanBeDisabled() {
        signUp("gus", "gus@x.org", "promo_code", "OLD123", "promo_exp_date", "2000-01-01");
        ParseUser user = (ParseUser) login("gus", "secret1", "").obj;
        // An expired promo still logs in, but the user is flagged with expire_exiting_promo.
        assertTrue(user.getBoolean("expire_exiting_promo"));

        Answer answer = new Answer();
        // Looks the user up by object id and answers with the updated user.
        utils.disablePromoFeature(answer, user.getObjectId());
        user = (ParseUser) done(answer).obj;
        assertFalse(user.getBoolean("expire_exiting_promo"));
        user = (ParseUser) login("gus", "secret1", "").obj;
        // The next login shows the promo code reset to "0" and the expiry field removed.
        assertEquals("0", user.getString("promo_code"));
        assertFalse(user.has("promo_exp_date"));
    }

    @Test
    public void updateSavesFieldsOnTheLoggedInUserAndAnswersTheRequestCode() throws Exception {
        signUp("hal", "hal@x.org", "slow_motion", false);
        login("hal", "secret1", "");
        HashMap<String, Object> values = new HashMap<>();
        values.put("slow_motion", true);
        Answer answer = new Answer();
        // The request code is echoed in the JSON answer, here 102.
        utils.onUpdateParseUser(answer, values, 102);
        JSONObject json = new JSONObject((String) done(answer).obj);
        assertTrue(json.getBoolean("status"));
        assertEquals(102, json.getInt("requestCode"));
        // A fresh login reads the stored value, proving the update was saved and not only set
        // locally.
        assertTrue(((ParseUser) login("hal", "secret1", "").obj).getBoolean("slow_motion"));

        answer = new Answer();
        utils.onLogoutPUser(answer);
        assertTrue(done(answer).success);
        answer = new Answer();
        // With no user logged in, the same update fails.
        utils.onUpdateParseUser(answer, values, 102);
        assertFalse(done(answer).success);
    }
}
