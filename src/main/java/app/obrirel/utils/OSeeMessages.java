/*
 * Holds fixed user-facing message strings for email, password, user name and promo code validation
 * and results, for callers to show by name.
 */
package app.obrirel.utils;

/**
 * Fields declared in an interface are implicitly public static final, so each entry is a
 * compile-time constant read as OSeeMessages.NAME.
 */
public interface OSeeMessages {

    String VARIFIY_EMAIL = "Please verify your email address.";
    String NO_EMAIL_ID = "Please enter email id.";
    String NO_PASSWORD = "Please enter password.";

    String NO_USER_NAME = "Please enter user name.";

    String NO_VALID_EMAIL_ID = "Please enter your valid email id.";
    String NO_VALISE_PASSWORD = "Please enter valid password.";
    String WRONG_PASSWORD = "Wrong password.";
    String USER_BLOCKED = "User has been blocked.";
    String VALID_PASSWORD = "Password length must be 6 or longer.";
    String CHANGE_PASSWORD_EMAIL_SEND = "The confirmation email has been sent to your email id to reset your password.";
    String CONFIRMATION_EMAIL_SEND = "The verification email has been sent to your email id.";
    String VALID_PROMO_CODE = "Please enter valid promo code.";
    String INVALID_PROMO = "Promo code is expired.";
    String NO_MATCH_PASSWORD = "Password do not match. Please try again.";
    String NO_CONFIRM_PASSWORD = "Please enter confirm password.";
    String VALID_CONFIRM_PASSWORD = "Confirm Password length must be greater than 6";


}
