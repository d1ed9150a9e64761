package app.obrirel;

import android.app.Application;
import android.content.Context;

import app.norvibex.common.Globals;

/**
 * The application: keeps its context for AppPreference and FontStyle, fills Globals and starts
 * Parse with the keys of ParseConstants.
 */
public class OSeeApp extends Application {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Globals.appContext = this;
        Globals.appName = getString(R.string.app_name);
        // PARSE: enable once com.parse.Parse (the Parse stand-in) is in the build
        // com.parse.Parse.initialize(this, app.obrirel.parse.ParseConstants.PARSE_APPLICATION_ID, app.obrirel.parse.ParseConstants.PARSE_CLIENT_KEY);
    }
}
