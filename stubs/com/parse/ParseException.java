/*
 * Stand-in for the Parse sign-in service's error (com.parse:parse-android 1.10.3 is served but
 * talks only to its retired hosted endpoint): its message says what the service refused.
 */
package com.parse;

public class ParseException extends Exception {

    /**
     * No error code here, unlike the real class.
     */
    public ParseException(String message) {
        super(message);
    }
}
