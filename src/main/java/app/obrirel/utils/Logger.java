package app.obrirel.utils;

import app.norvibex.common.Globals;
import app.norvibex.common.share.LLog;

/** Debug lines of the app under its tag. */
public class Logger {

    public static void d(String msg) {
        LLog.d(Globals.TAG, msg);
    }
}
