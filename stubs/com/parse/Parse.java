/*
 * Stand-in for the Parse SDK's start (Parse is a sign-in service; see ParseUser): it keeps the
 * application id and client key the app starts it with. The users live in this process.
 */
package com.parse;

import android.content.Context;

public class Parse {

    static String applicationId;
    static String clientKey;

    /**
     * The context is ignored here, unlike the real SDK, which uses it.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }
}
