package com.mimeza.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Client side of GCM registration: the register request to the Google Services Framework, and
 * the registration id that GcmBaseService keeps when the reply comes.
 */
public class GcmHelper {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFS = "com.mimeza.gcm";
	private static final String KEY_REG_ID = "regId";

	/** The id GCM gave this app, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	static void saveRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** GCM needs the Google Services Framework on the device. */
	public static boolean isSupported(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Throws when the manifest lacks the C2D_MESSAGE permission GCM delivers messages under. */
	public static void prepare(Context context) throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPermissionInfo(context.getPackageName() + ".permission.C2D_MESSAGE", 0);
	}

	/** Sends the register request; the reply is a REGISTRATION intent to GcmBaseService. */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}
}
