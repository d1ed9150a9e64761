package app.norvibex.common.utils;

import android.content.pm.PackageManager;

import app.norvibex.common.Globals;

public class UserInfo {

	/** The app's name and version name, e.g. "Replay Recorder 1.0". */
	public static String appNameVersion() {
		try {
			return Globals.appName + " " + Globals.appContext.getPackageManager()
					.getPackageInfo(Globals.appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return Globals.appName;
		}
	}
}
