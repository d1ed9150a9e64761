package app.obrirel;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;

import app.norvibex.common.Globals;
import app.obrirel.parse.ParseConstants;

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
        Parse.initialize(this, ParseConstants.PARSE_APPLICATION_ID, ParseConstants.PARSE_CLIENT_KEY);
    }
}
