/*
 * Persists tracker state in SharedPreferences through static save and get pairs, one key per
 * value. Values in the SDK file are reached through getPrefs, which caches the handle after its
 * first success; the default preferences are opened afresh on every call. Writes use commit, so
 * each save blocks until written, and each call stores at most one key, except savePnsTimer, which
 * may also clear push_id. Every exception is swallowed: a save then writes nothing, and a getter
 * returns a fixed fallback that for some keys differs from the value given when the key is merely
 * unset.
 */
package com.mimeza.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps state in two stores. Registration, push, referrer, reid and odin values go in the
 * "MimezaTrackerSDK" file through getPrefs, while server settings go in the default shared
 * preferences. A value must be read from the same store it was written to. Keys such as
 * "af_DebugMode", "af_SessionTimeOut" and "af_pnt" share names with manifest meta-data, but
 * TrackerConfig reads those from the manifest, not from these preferences.
 */
public class TrackerPrefs {

	/**
	 * Set on the first getPrefs call that succeeds and reused afterwards. If that call fails, it
	 * stays null and the next call tries again.
	 */
	private static SharedPreferences cachedPrefs = null;
	public static String defaultUrl = "";

	public static SharedPreferences getPrefs(Context context) {

		try{
			if (cachedPrefs == null) {
				// A failure here, such as a null context, leaves cachedPrefs null and returns
				// null. Callers then hit a NullPointerException inside their own try and silently
				// do nothing.
				cachedPrefs = context.getApplicationContext().getSharedPreferences("MimezaTrackerSDK", Context.MODE_PRIVATE);
			}
		}catch(Exception e){
		}
		return cachedPrefs;
	}

	public static void saveDownloadCount(Context context, int downloadCount) {

		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putInt("download_count", downloadCount);
			// commit writes before returning; its boolean result is not checked.
			editor.commit();
		}catch(Exception e){
		}
	}

	/*
	 * Method Stores the registrationId for the user
	 */
	public static void saveRegistrationId(Context context, String registrationId) {

		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("registration_id", registrationId);
			editor.commit();
		}catch(Exception e){
		}
	}

	/*
	 * This Flag is used to check if registration is currently under progress.
	 */
	public static void saveRegistering(Context context, boolean isRegistering) {

		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			// In this class only saveRegistering writes this flag, so a caller that sets it true
			// must later call saveRegistering(false), or isRegistering keeps reporting true.
			editor.putBoolean("registering", isRegistering);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static void saveReferrer(Context context,String referrer){
		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("referrer",referrer);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static void saveRegistered(Context context, boolean isRegistered) {
		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean("registered", isRegistered);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static boolean isRegistering(Context context) {

		try{
			// Returns false both when the flag was never written and when the read fails.
			return getPrefs(context).getBoolean("registering", false);
		}catch(Exception e){
		}
		return false;
	}


	public static String getRegistrationId(Context context) {
		try{
			// Returns "" when no id is stored but null when the read throws, so callers must test
			// for both.
			return getPrefs(context).getString("registration_id", "");
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * savePnsTimer overwrites this with "" once both timers are off.
	 */
	public static void savePushId(Context context, String pushId) {
		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("push_id", pushId);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static void savePnsTimer(Context context, boolean isPnsTimer) {

		try{
			// The push-receive flag is read before the edit, so push_id is cleared only when both
			// timers end up off. Example: with pushreceive_timer true, savePnsTimer(false) keeps
			// push_id; calling savePushReceiveTimer(false) first and then savePnsTimer(false)
			// clears it to "".
			boolean isPushReceiveTimer = getPrefs(context).getBoolean("pushreceive_timer", false);
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean("pns_timer", isPnsTimer);
			if(!isPnsTimer && !isPushReceiveTimer)
				editor.putString("push_id", "");
			editor.commit();
		}catch(Exception e){
		}
	}


	public static void savePushReceiveTimer(Context context, boolean isPushReceiveTimer) {

		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			// Only the flag is written; unlike savePnsTimer, this never clears push_id, even when
			// both timers are off.
			editor.putBoolean("pushreceive_timer", isPushReceiveTimer);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static void saveAppVersion(Context context) {

		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			// Stores the version name DeviceUtils reports at the time of the call; getAppVersion
			// returns null until this has run once.
			editor.putString("app_ver", DeviceUtils.getAppVersionName(context));
			editor.commit();
		}catch(Exception e){
		}
	}

	public static void saveReid(Context context, String reid) {
		try{
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("reid", reid);
			editor.commit();
		}catch(Exception e){
		}
	}

	public static boolean isPnsTimer(Context context) {

		try{
			return getPrefs(context).getBoolean("pns_timer", false);
		}catch(Exception e){
		}
		return false;
	}

	/**
	 * Returns "" when nothing is stored, after savePnsTimer has cleared the value, and when the
	 * read fails.
	 */
	public static String getPushId(Context context) {
		try{
			return getPrefs(context).getString("push_id", "");
		}catch(Exception e){
		}
		return "";
	}

	public static String getAppVersion(Context context) {
		try{
			return getPrefs(context).getString("app_ver", null);
		}catch(Exception e){
		}
		return null;
	}

	public static String getReid(Context context) {
		try{
			// The empty default matters to TrackerConfig.getReferrerUrl, which splices this value
			// in after af_cid=; with no reid stored, the URL carries an empty af_cid.
			return getPrefs(context).getString("reid", "");
		}catch(Exception e){
		}
		return "";
	}

	public static void saveOdin(Context context, String odin) {

		try{
			// Null or one-character values are ignored and never replace an odin already stored,
			// e.g. "x" is dropped while "xy" is saved.
			if(odin != null && odin.length() > 1){
				SharedPreferences.Editor editor = getPrefs(context).edit();
				editor.putString("odin", odin);
				editor.commit();
			}
		}catch(Exception e){
		}
	}

	public static String getOdin(Context context) {
		try{
			// Like getRegistrationId, this returns "" when the value is unset and null only when
			// the read fails.
			return getPrefs(context).getString("odin", "");
		}catch(Exception e){
		}
		return null;
	}

	public static int getDownloadCount(Context context) {
		try{
			// Returns 0 when no count was saved or the read fails.
			return getPrefs(context).getInt("download_count", 0);
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Stored in the default shared preferences, not the "MimezaTrackerSDK" file used by getPrefs.
	 */
	public static void savePublisher(Context context, String afPublisher) {

		try {

			// This and the following setters open the default preferences from the application
			// context on every call and never touch cachedPrefs.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_publisher", afPublisher);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"savePublisher Exception: " + e.getMessage());
		}
	}


	public static String getReferrer(Context context) {
		try{
			return getPrefs(context).getString("referrer", null);
		}catch(Exception e){
		}
		return null;
	}

	public static void setInAppTrackingFlag(Context context, String targetUrl) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_InAppTracking", targetUrl);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setInAppTrackingFlag Exception: " + e.getMessage());
		}
	}


	public static void setDebugFlag(Context context, String debugFlag) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			// Saved as a string. isDebugOn treats only the exact string "1" as on, so values such
			// as "true" or "01" read as off.
			editor.putString("af_DebugMode", debugFlag);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setDebugFlag Exception: " + e.getMessage());
		}
	}

	public static void setSessionTimeOut(Context context, String timeOut) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			// Kept as text and returned unparsed by getSessionTimeOut, so checking the number is
			// left to the reader.
			editor.putString("af_SessionTimeOut", timeOut);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setSessionTimeOut Exception: " + e.getMessage());
		}
	}



	public static void setNetworkTimeout(Context context, String timeOut) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_NetworkTimeOut", timeOut);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setNetworkTimeout Exception: " + e.getMessage());
		}
	}

	public static void setPnt(Context context, String timeOut) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_pnt", timeOut);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setDebugFlag Exception: " + e.getMessage());
		}
	}
	
	public static void setAssetKey(Context context, String key) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_ak", key);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setAssetKey Exception: " + e.getMessage());
		}
	}
	
	public static void setR53(Context context, String r53) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_r53", r53);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setR53 Exception: " + e.getMessage());
		}
	}
	
	public static void setWebOpenParms(Context context, String webOpenParms) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("webOpenParms", webOpenParms);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setWebOpenParms Exception: " + e.getMessage());
		}
	}
	
	public static void setOfflineTracker(Context context, String trackerFlag) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			// isOfflineTracking reads this back and treats only "0" as off.
			editor.putString("af_OfflineTracker", trackerFlag);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"setOfflineTracker Exception: " + e.getMessage());
		}
	}

	public static void saveInstallDate(Context context, String timeStamp) {
		// Store installation time stamp in Shared Preference
		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			// The time stamp is stored as the caller's string, without parsing or formatting.
			editor.putString("af_installDate", timeStamp);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"saveInstallDate Exception: " + e.getMessage());
		}
	}

	public static void saveDownloadTid(Context context, String downloadTid) {
		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_tid", downloadTid);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"saveDownload_tid Exception: " + e.getMessage());
		}
	}

	public static void saveDownloadSubId(Context context, String downloadSubId) {

		try {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
			editor.putString("af_subid", downloadSubId);
			editor.commit();
		} catch (Exception e) {
			TrackerLogger.log(3,
					"saveDownloadSubId Exception: " + e.getMessage());
		}
	}

	public static boolean isPushEnable(Context context){
		try{
			// Returns true only when the key exists and holds exactly "1". An absent key, null,
			// other strings such as "true", and read failures all give false.
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
							.contains("mimezaPushNotification")){
				String settingUpdate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("mimezaPushNotification", null);
				if(settingUpdate != null){
					if(settingUpdate.equals("1")){
						return true;
					}
				}
			}
		}catch(Exception e){
			TrackerLogger.log(3, "isPushEnable Exception: "+e.getMessage());
		}
		return false;
	}
	
	public static boolean isDebugOn(Context context) {
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.contains("af_DebugMode")){
				// Applies the same rule as isPushEnable to the string saved by setDebugFlag.
				String settingString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_DebugMode", null);
				if (settingString != null) {
					if (settingString.equals("1")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "isDebugOn Exception: " + e.getMessage());
		}
		return false;
	}

	public static boolean isOfflineTracking(Context context) {
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.contains("af_OfflineTracker")){
				// Defaults the opposite way to isDebugOn: offline tracking is on unless the stored
				// value is exactly "0", so a missing key or a read failure yields true.
				String settingString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_OfflineTracker", "1");
				if (settingString != null) {
					if (settingString.equals("0")) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getOfflineTracking Exception: "+e.getMessage());
		}
		return true;
	}

	public static boolean isInAppTracking(Context context) {
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.contains("af_InAppTracking")){
				// Applies the same default-on rule as isOfflineTracking to the value saved by
				// setInAppTrackingFlag.
				String settingString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_InAppTracking", "1");
				if (settingString != null) {
					if (settingString.equals("0")) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "isInAppTracking Exception: "+e.getMessage());
		}
		return true;
	}

	public static String getSessionTimeOut(Context context) {
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.contains("af_SessionTimeOut")){
				// Returns null when the key is absent or the read fails; otherwise returns the raw
				// string from setSessionTimeOut.
				String settingString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_SessionTimeOut", null);
				if (settingString != null) {
					return settingString;
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getSessionTimeOut Exception: "+e.getMessage());
		}
		return null;
	}


	public static String getNetworkTimeOut(Context context) {
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
					contains("af_NetworkTimeOut")){
				// Works like getSessionTimeOut, for the value saved by setNetworkTimeout.
				String settingString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_NetworkTimeOut", null);
				if (settingString != null) {
					return settingString;
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getNetworkTimeOut Exception: "+e.getMessage());
		}
		return null;
	}
	
	public static String getPnt(Context context) {
		String settingString = null;
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
					contains("af_pnt")){
				// Stays null unless setPnt has stored a value.
				settingString= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_pnt", null);
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getPNT Exception: "+e.getMessage());
		}
		return settingString;
	}
	
	public static String getAssetKey(Context context) {
		String assetKey = null;
		try {
			if(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
					contains("af_ak")){
				// Returns null when setAssetKey never ran or the read fails.
				assetKey= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
						getString("af_ak", null);
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getAssetKey Exception: "+e.getMessage());
		}
		return assetKey;
	}
	
	public static String getWebOpenParms(Context context) {
		String webOpenParms = null;
		try {
			// Defaults to "", so TrackerConfig.getReferrerUrl appends no text when nothing is
			// stored; null comes back only when the read fails.
			webOpenParms= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
					getString("webOpenParms", "");

		} catch (Exception e) {
			TrackerLogger.log(3, "getWebOpenParms Exception: "+e.getMessage());
		}
		return webOpenParms;
	}
	
	public static String getR53(Context context) {
		String r53 = null;
		try {
			// Defaults to "". TrackerConfig.getReferrerUrl trims the value and skips the removal
			// for "" or "0". The null returned on a failed read makes that method throw inside its
			// try and return a null URL.
			r53 = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
					getString("af_r53", "");
		} catch (Exception e) {
			TrackerLogger.log(3, "getR53 Exception: "+e.getMessage());
		}
		return r53;
	}
}
