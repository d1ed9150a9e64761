/*
 * Reads tracker settings from the app manifest's meta-data and builds the server request URLs from
 * them. Every getter goes through getMetaInt, getMetaString or getMetaBoolean, which fetch the
 * package's ApplicationInfo again on each call, so nothing read from the manifest is cached. The
 * URL builders stack: getInstallUrl feeds the version-upgrade and registration-update URLs,
 * getInAppUrl feeds the event and settings URLs, and getEventUrl feeds the push and referrer URLs.
 * Failures are caught, mostly logged through TrackerLogger, and become a null URL, false or a
 * default number.
 */
package com.mimeza.tracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

public class TrackerConfig {
	/**
	 * Prefix shared by every built URL. It ends with the af_cid query key, so the af_cid meta-data
	 * number is appended directly. It is public and mutable, so changing it affects every URL
	 * built afterwards.
	 */
	public static String installUrlBase = "https://tracker.example/global/install.php?af_cid=";

	public static int getSessionTimeout(Context context){
		int sessionTimeout = 3600;
		try{
			sessionTimeout = getMetaInt(context, "af_SessionTimeOut");
			// The value falls back to 3600 in two cases: getMetaInt reports no context or
			// meta-data (Integer.MIN_VALUE), or the key is absent, since Bundle.getInt then
			// returns 0. Negative values pass through unchanged.
			if(sessionTimeout == Integer.MIN_VALUE || sessionTimeout == 0){
				sessionTimeout = 3600;
			}
		}catch(Exception e){
			TrackerLogger.log(3, "Exception: "+e.getMessage());
		}
		return sessionTimeout;
	}
	
	public static int getPntInterval(Context context){
		int pntInterval = 3600;
		try{
			pntInterval = getMetaInt(context, "af_pnt");
			// Uses the same fallback rule as getSessionTimeout: MIN_VALUE or 0 becomes 3600.
			if(pntInterval == Integer.MIN_VALUE || pntInterval == 0){
				pntInterval = 3600;
			}
		}catch(Exception e){
			TrackerLogger.log(3, "Exception: "+e.getMessage());
		}
		return pntInterval;
	}

	/*
	 * Returns the SENDER_ID meta-data value without its "senderid:" prefix.
	 */
	public static String getSenderId(Context context) {
		String sender_id = null;
		try{
			sender_id = getMetaString(context, "SENDER_ID");
			// Null or empty values are returned as they are. Otherwise every occurrence of the
			// prefix is removed, e.g. "senderid:12345" becomes "12345".
			if(!TextUtils.isEmpty(sender_id))
				sender_id = sender_id.replace("senderid:", "");
		}catch(Exception e){}
		return sender_id;
	}
	
	public static String getAppStoreName(Context context) {
		String storeName = null;
		try {
			storeName = getMetaString(context, "af_appStoreName");
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "	+ e.getMessage());
		}
		return storeName;
	}

	public static boolean isPushReceiveEventEnabled(Context context){
		boolean pushReceiveEvent =false;
		try{
			// Bundle.getBoolean yields false for a missing key, so this stays off unless the
			// manifest sets the flag to true.
			pushReceiveEvent = getMetaBoolean(context, "af_PushReceiveEvent");
			TrackerLogger.log(0,"isPushReceiveEvent : "+pushReceiveEvent);
		}catch(Exception e){

		}
		return pushReceiveEvent;
	}
	public static boolean isPushNotificationEnabled(Context context) {
		boolean pushNotification = false;
		try {
			pushNotification = getMetaBoolean(context, "af_PushNotification");
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "	+ e.getMessage());
		}
		return pushNotification;
	}
		
	public static boolean isDebugMode(Context context) {
		boolean debugMode = false;
		try {
			debugMode = getMetaBoolean(context, "af_DebugMode");
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "	+ e.getMessage());
		}
		return debugMode;
	}
	
	public static String getDdSource(Context context) {
		// getMetaString already catches failures and returns null, including for an absent key.
		return getMetaString(context, "af_DDSource");
	}


	public static String getInstallUrl(Context context) {
		String installUrl = null;
		try {
			// A URL is built only when af_cid is set: MIN_VALUE means there is no context or
			// meta-data, and 0 means the key is absent. Otherwise null is returned, and every URL
			// derived from this one is null too.
			if(TrackerConfig.getMetaInt(context, "af_cid") != Integer.MIN_VALUE && getMetaInt(context, "af_cid") != 0){
				String udid = null;
				if(DeviceUtils.getDeviceId(context) != null){
					try{
						byte[] data = DeviceUtils.getDeviceId(context).getBytes();
						// Base64.DEFAULT ends its output with a newline, which the trim below
						// strips. Example: device id "abc" encodes to "YWJj", and af_cid 123 then
						// gives a URL ending in af_cid=123&af_udid=YWJj&json=1; without a device
						// id it ends in af_cid=123&json=1.
						byte[] base64 = Base64.encode(data, Base64.DEFAULT);
						udid = new String(base64);
					}catch(Exception e){	}
				}

				installUrl = installUrlBase+getMetaInt(context, "af_cid");
				if(udid != null){
					installUrl += ("&af_udid="+udid.trim()+"&json=1");
				}
				else{
					installUrl += ("&json=1");
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getDownloadUrl Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return installUrl;
	}
	
	private static String getInAppUrl(Context context) {
		String inAppUrl = null;
		try {
			if(TrackerConfig.getMetaInt(context, "af_cid") != Integer.MIN_VALUE && getMetaInt(context, "af_cid") != 0){
				String udid = null;
				if(DeviceUtils.getDeviceId(context) != null){
					try{
						byte[] data = DeviceUtils.getDeviceId(context).getBytes();
						byte[] base64 = Base64.encode(data, Base64.DEFAULT);
						udid = new String(base64);
					}catch(Exception e){	}
				}

				// Install endpoint in the base URL: switch to the event endpoint
				if(installUrlBase.contains("install.php")){
					// Unlike getInstallUrl, this appends no json=1; getEventUrl and getSettingUrl
					// add it themselves.
					inAppUrl = installUrlBase.replace("install.php", "event.php") + getMetaInt(context, "af_cid");
					if(udid != null){
						inAppUrl += ("&af_udid="+udid.trim());
					}
				}
				else{
					// A base URL without install.php is used unchanged, so install and in-app
					// requests then share one endpoint.
					inAppUrl = installUrlBase+getMetaInt(context, "af_cid");
					if(inAppUrl!= null && udid != null)
						inAppUrl += ("&af_udid="+udid.trim());
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "getInAppTrackerURL Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return inAppUrl;
	}
	
	public static String getEventUrl(Context context) {
		String eventUrl = null;
		try {
			String inAppUrl = getInAppUrl(context);
			if(inAppUrl != null)
				eventUrl = inAppUrl + "&json=1";
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return eventUrl;
	}
	
	public static String getRegIdUpdateUrl(Context context){
		String updateRegIdUrl = null;
		try {
			// Both flags are appended to the install URL, e.g.
			// ...af_cid=123&json=1&versionUpgrade=1&updateRegId=1. The result is null whenever
			// getInstallUrl is null.
			if(getInstallUrl(context) != null)
			updateRegIdUrl = getInstallUrl(context) + "&versionUpgrade=1&updateRegId=1";
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return updateRegIdUrl;
	}
	
	public static String getVersionUpgradeUrl(Context context) {
		String versionUpgradeUrl = null;
		try {
			if(getInstallUrl(context) != null)
			versionUpgradeUrl = getInstallUrl(context) + "&versionUpgrade=1";
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return versionUpgradeUrl;
	}

	public static String getSettingUrl(Context context) {
		String settingsUrl = null;
		try {
			// The settings URL is the in-app URL followed by af_setting=1 and then json=1.
			if(getInAppUrl(context) != null)
				settingsUrl = getInAppUrl(context) + "&af_setting=1"+"&json=1";
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return settingsUrl;
	}

	/**
	 * Returns false for a missing key, an absent bundle, a failed lookup or a non-boolean value.
	 */
	public static boolean getMetaBoolean(Context context, String key) {
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle metaData = app.metaData;
		    if(metaData!=null){
		    	return (metaData.getBoolean(key));
		    }
		} catch (PackageManager.NameNotFoundException ex){
		    ex.printStackTrace();
		}
		catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns Integer.MIN_VALUE for a null context, an absent bundle or a failed lookup, but 0 for
	 * a missing key, which is why callers test for both.
	 */
	public static int getMetaInt(Context context, String key) {
		if(context == null) return Integer.MIN_VALUE;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle metaData = app.metaData;
		    if(metaData!=null){
		    	return (metaData.getInt(key));
		    }
		} catch (PackageManager.NameNotFoundException ex){
			TrackerLogger.log(1, "PackageManager.NameNotFoundException: "+ex.getMessage());
		}
		catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Returns null for a null context (the NullPointerException is caught), an absent bundle, a
	 * failed lookup or a missing key.
	 */
	public static String getMetaString(Context context, String key) {
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle metaData = app.metaData;
		    if(metaData!=null){
		    	return (metaData.getString(key));
		    }
		} catch (PackageManager.NameNotFoundException ex){
			TrackerLogger.log(3, "NameNotFoundException: "+ex.getMessage());
		}
		catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
		}
		return null;
	}
	
	public static String getPushOpenUrl(Context context) {
		String pushOpenUrl = null;
		try{
			String eventUrl = getEventUrl(context);
			// The push-open and push-receive URLs are each the event URL with one extra flag, e.g.
			// ...&json=1&af_pushopen=1.
			if(eventUrl != null)
				pushOpenUrl = eventUrl + "&af_pushopen=1";
		}catch(Exception e){
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return pushOpenUrl;
	}

	public static String getPushReceiveUrl(Context context){
		String pushReceiveUrl = null;
		try{
			String eventUrl = getEventUrl(context);
			if(eventUrl != null)
				pushReceiveUrl = eventUrl + "&af_pushreceive=1";
		}catch(Exception e){
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
		}
		return pushReceiveUrl;
	}

	public static String getReferrerUrl(Context context) {
		String referrerUrl = null;
		try {
			// The af_cid parameter takes the stored reid. Example: af_cid 123 and reid "456" turn
			// "af_cid=123" into "af_cid=456".
			referrerUrl = getEventUrl(context).replace("af_cid="+getMetaInt(context, "af_cid"), "af_cid="+TrackerPrefs.getReid(context));
			// getR53 defaults to "", so an unset value skips the removal. When r53 is set and is
			// not "0", each occurrence of r53 followed by a dot is cut out, e.g. r53 "ab" turns
			// "ab.host" into "host".
			String r53 = TrackerPrefs.getR53(context).trim();
			if(r53.length() >0 && !r53.equalsIgnoreCase("0")){
				referrerUrl = referrerUrl.replace(r53+".", "");
			}
			// The stored web-open parameters are appended last, after the r53 removal.
			referrerUrl += TrackerPrefs.getWebOpenParms(context);
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: "+e.getMessage());
			TrackerLogger.log(1, "Please Check your Tracker_URL in Manifest file");
			// A null event URL or any other failure makes the whole result null rather than a
			// partly built URL.
			referrerUrl = null;
		}
		return referrerUrl;
	}

}
