/*
 * Checks the form field rules: a name must not be empty, a password of six characters passes and
 * one of five fails. A promo code may be empty or six characters but not five, and an email needs
 * a domain after the @.
 */
package app.obrirel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateUtilsTest {

    @Test
    public void fieldRules() {
        assertTrue(ValidateUtils.isValidName("ann"));
        assertFalse(ValidateUtils.isValidName(""));
        assertTrue(ValidateUtils.isValidPassword("abcdef"));
        assertFalse(ValidateUtils.isValidPassword("abcde"));
        assertTrue(ValidateUtils.isValidPromoCode(""));
        assertTrue(ValidateUtils.isValidPromoCode("AB12CD"));
        assertFalse(ValidateUtils.isValidPromoCode("AB12C"));
        assertTrue(ValidateUtils.isValidEmail("ann@mail.example"));
        assertFalse(ValidateUtils.isValidEmail("ann@"));
    }
}
