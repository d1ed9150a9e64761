package app.obrirel.utils;

import android.util.Patterns;

/** The rules of the sign-up and login fields. */
public class ValidateUtils {

    public static boolean isValidName(String name) {
        return name.length() > 0;
    }

    /** 6 characters or longer. */
    public static boolean isValidPassword(String password) {
        return password.length() >= 6;
    }

    /** The promo code may be left empty; a given one has 6 characters, as the server keeps them. */
    public static boolean isValidPromoCode(String promo) {
        return promo.length() == 0 || promo.length() == 6;
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
