package app.norvibex.common.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.norvibex.common.Globals;

/** The app's default shared preferences, read and written by key. */
public class PreferenceHelper {

	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(Globals.appContext);
	}

	public static boolean get(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static int get(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static void set(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	public static void set(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public static void set(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	/** A ListPreference stores its value as a string; this reads it as an int. */
	public static int getFromListArray(String key, int defValue) {
		String value = getPrefs().getString(key, null);
		return value == null ? defValue : Integer.parseInt(value);
	}

	/** Stores an int as the string a ListPreference reads. */
	public static void setFromListArray(String key, int value) {
		set(key, Integer.toString(value));
	}
}
