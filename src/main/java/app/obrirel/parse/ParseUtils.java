package app.obrirel.parse;

import android.os.Handler;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.obrirel.interfaces.IParseQueryResult;

/**
 * Runs the account requests of the screens against the Parse sign-in service. Each answer reaches
 * the caller's IParseQueryResult on the main thread, after the request method has returned.
 */
public class ParseUtils {

    private static ParseUtils INSTANCE;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static ParseUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ParseUtils();
        }
        return INSTANCE;
    }

    /**
     * Creates the account with the signup fields; the given user name, password and email win
     * over the same keys in the map.
     */
    public void onSignUpPQuery(IParseQueryResult result, String userName, String password, String email, HashMap<String, Object> values) {
        ParseUser user = new ParseUser();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            user.put(entry.getKey(), entry.getValue());
        }
        user.setUsername(userName);
        user.setPassword(password);
        user.setEmail(email);
        try {
            user.signUp();
            answer(result, true, user);
        } catch (ParseException e) {
            answer(result, false, e);
        }
    }

    /**
     * Logs in and answers the user, or refuses with a status 201 JSON String when the email is not
     * verified, the user is blocked (user_status other than 0) or the typed promo code is not the
     * user's own unexpired code. An expired code of the user's own, when none is typed, is flagged
     * with expire_exiting_promo. expirePromo is not read: the screen always passes false and
     * disables the promo through disablePromoFeature.
     */
    public void onLoginPromo(IParseQueryResult result, String userName, String password, boolean expirePromo, String promo) {
        ParseUser user;
        try {
            user = ParseUser.logIn(userName, password);
        } catch (ParseException e) {
            answer(result, false, e);
            return;
        }
        boolean expired = isPromoExpired(user);
        boolean varified = !user.has("emailVerified") || user.getBoolean("emailVerified");
        boolean blocked = user.getInt("user_status") != 0;
        boolean validPromo = promo.length() == 0 || (promo.equals(user.getString("promo_code")) && !expired);
        if (!varified || blocked || !validPromo) {
            ParseUser.logOut();
            answer(result, true, "{\"status\":201,\"varified\":" + varified + ",\"blocked\":" + blocked
                    + ",\"valid_promo\":" + validPromo + "}");
            return;
        }
        String code = user.getString("promo_code");
        if (code != null && code.length() == 6 && expired) {
            user.put("expire_exiting_promo", true);
        }
        answer(result, true, user);
    }

    /** A promo without an end date never expires; one whose date cannot be read has expired. */
    private static boolean isPromoExpired(ParseUser user) {
        if (!user.has("promo_exp_date")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return format.parse(user.getString("promo_exp_date")).before(format.parse(format.format(new Date())));
        } catch (Exception e) {
            return true;
        }
    }

    /** Takes the promo off the logged-in user and answers the user without it. */
    public void disablePromoFeature(IParseQueryResult result, String objectId) {
        ParseUser user = ParseUser.getCurrentUser();
        try {
            if (user == null || !user.getObjectId().equals(objectId)) {
                throw new ParseException("no user logged in with id " + objectId);
            }
            user.put("promo_code", "0");
            user.remove("promo_exp_date");
            user.put("expire_exiting_promo", false);
            user.save();
            answer(result, true, user);
        } catch (ParseException e) {
            answer(result, false, e);
        }
    }

    public void onForgotPasswordPQuery(IParseQueryResult result, String email) {
        try {
            ParseUser.requestPasswordReset(email);
            answer(result, true, email);
        } catch (ParseException e) {
            answer(result, false, e);
        }
    }

    /** Saves the fields on the logged-in user and answers {"status":true,"requestCode":N}. */
    public void onUpdateParseUser(IParseQueryResult result, HashMap<String, Object> values, int requestCode) {
        ParseUser user = ParseUser.getCurrentUser();
        try {
            if (user == null) {
                throw new ParseException("no user logged in");
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                user.put(entry.getKey(), entry.getValue());
            }
            user.save();
            answer(result, true, "{\"status\":true,\"requestCode\":" + requestCode + "}");
        } catch (ParseException e) {
            answer(result, false, e);
        }
    }

    public void onLogoutPUser(IParseQueryResult result) {
        ParseUser.logOut();
        answer(result, true, null);
    }

    private void answer(final IParseQueryResult result, final boolean success, final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    result.onParseQuerySuccess(obj);
                } else {
                    result.onParseQueryFail(obj);
                }
            }
        });
    }
}
