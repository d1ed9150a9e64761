package app.norvibex.common.utils;

import android.widget.Toast;

import app.norvibex.common.Globals;

/** Toasts over the application context; call on the main thread. */
public class ToastHelper {

	public static void showToastShort(String text) {
		Toast.makeText(Globals.appContext, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(String text) {
		Toast.makeText(Globals.appContext, text, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(int resId) {
		Toast.makeText(Globals.appContext, resId, Toast.LENGTH_LONG).show();
	}
}
