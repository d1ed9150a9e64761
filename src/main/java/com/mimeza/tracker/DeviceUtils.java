package com.mimeza.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.mimeza.affleinapptracker.OdinGenerator;

import java.util.Currency;

/**
 * Device, network and app facts sent with every tracker request. Each getter catches its own
 * failures and answers null (or false), so a missing permission only drops its key.
 */
public class DeviceUtils {

	/** ANDROID_ID, the id the tracker sends Base64-encoded as af_udid. */
	public static String getDeviceId(Context context) {
		return getAndroidId(context);
	}

	public static String getUdid(Context context) {
		return getDeviceId(context);
	}

	public static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	/** IMEI or MEID; null without READ_PHONE_STATE, which newer Android no longer grants. */
	public static String getImei(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getOdin(Context context) {
		return OdinGenerator.getOdin(context);
	}

	public static String getOperator(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		} catch (Exception e) {
			return null;
		}
	}

	/** "WIFI", or the mobile subtype such as "LTE"; null when offline. */
	public static String getNetworkType(Context context) {
		try {
			NetworkInfo info = activeNetwork(context);
			if (info == null) return null;
			return info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean hasNetworkConnection(Context context) {
		try {
			NetworkInfo info = activeNetwork(context);
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** Mode 1 is a live hit sent while online; mode 0 one kept for a later send. */
	public static boolean isModeEnabled(Context context) {
		return hasNetworkConnection(context);
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private static PackageInfo packageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(packageInfo(context).versionCode);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return packageInfo(context).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** The version stored as app_ver once an install or upgrade is tracked, never null. */
	public static String getAppVersionName(Context context) {
		return String.valueOf(getVersionName(context));
	}

	public static String getVersion(Context context) {
		return getVersionName(context);
	}

	public static String getMake() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getScreenSize() {
		try {
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			return metrics.widthPixels + "x" + metrics.heightPixels;
		} catch (Exception e) {
			return null;
		}
	}

	/** The Google advertising id when Play services' client is in the app, else null. Blocking. */
	public static String getAdvertisingId(Context context) {
		try {
			Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
					.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			return (String) info.getClass().getMethod("getId").invoke(info);
		} catch (Throwable e) {
			return null;
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** An ISO 4217 code such as "USD". */
	public static boolean isValidCurrency(String code) {
		try {
			return Currency.getInstance(code) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
