/*
 * Reports an app install or upgrade to a remote tracker once per app version. trackDownload starts
 * a settings fetch and then runs onReceive. onReceive picks a referrer from the configured source,
 * the stored prefs or the intent's "referrer" extra, then calls track. track either starts GCM
 * registration and stops, or chooses an install, upgrade or registration-id update URL and hands
 * it to a TrackingTask thread. The static flags are shared with SettingsTask, TrackingTask and
 * PreferenceChangeListener, so receiver instances in one process see each other's running work.
 * With no referrer on the store path, a one-minute WaitingTask and a preference listener are set
 * up instead of tracking.
 */
package com.mimeza.affledowloadtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.mimeza.gcm.GcmHelper;
import com.mimeza.tracker.DeviceUtils;
import com.mimeza.tracker.HttpResponse;
import com.mimeza.tracker.SyncHttpClient;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import java.util.StringTokenizer;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MimezaAppDownloadTracker extends BroadcastReceiver { 
	
	/**
	 * Sent to the server as af_sdkver by buildParams.
	 */
	private final String sdkVersion = "6.1.2";
	/**
	 * Captures installUrlBase once, at class initialization; parseSettings resets the base to this
	 * value before adding an af_r53 prefix, so repeated settings never stack prefixes.
	 */
	public final static String trackerUrl = TrackerConfig.installUrlBase;
	/**
	 * Recomputed at the start of every onReceive from the stored flag or the manifest config;
	 * track and onReceive read it afterwards.
	 */
	private boolean pushEnabled;
	/**
	 * Set by SettingsTask when its request ends, so trackDownload fetches settings at most once
	 * per process.
	 */
	static boolean settingsFetched;
	/**
	 * True from startRequest until TrackingTask ends; track also clears it when it leaves for GCM
	 * registration. While it is set, onReceive returns at once.
	 */
	static boolean taskRunning;
	/**
	 * Set when startWaitingTimer schedules the timer and cleared by PreferenceChangeListener;
	 * while set, the store-referrer path in onReceive does nothing.
	 */
	static boolean waitingTaskRunning;
	/**
	 * The application context stored by onReceive (trackDownload first stores the caller's
	 * context); the task classes read it from their own threads.
	 */
	Context context;
	private Intent intent;

	Timer waitingTimer;

	private Thread trackingThread;

	/**
	 * The stored referrer wins; the intent extra is read only when prefs hold none. An exception
	 * returns whatever was read so far, possibly null.
	 */
	private String getReferrer (Intent intent) {
		String referrer = null;
		try {
			referrer = TrackerPrefs.getReferrer(context);
			if (referrer== null &&  intent !=null){
				referrer = intent.getStringExtra("referrer");
			}
		} catch (Exception e) {

		}

		return referrer;
	}

	/**
	 * Any exception, including the one thrown for a missing install URL, is only logged, and no
	 * request is started.
	 */
	final void track(){
		try {
			String registrationId =null;
			//Check if the push is to be enabled or not
			if (pushEnabled) {
				TrackerLogger.log(0, "Use push notification");
				if (intent != null && intent.getBooleanExtra("key_register_status", false)) {
					registrationId  = GcmHelper.getRegistrationId(context);
					TrackerLogger.log(0, "Try to get registration id from the local: "+registrationId);
				} else {
					registrationId  = GcmHelper.getRegistrationId(context);
					TrackerLogger.log(0, "Try to get registration id from the local: "+registrationId);
				}
				// If registration fails to start, tracking continues with no registration id and
				// af_devicetoken is left out.
				if (registrationId == null || registrationId.length()<1) {
					if (registerGcm())
					{
						TrackerPrefs.saveRegistering(context, true);
						TrackerLogger.log(0,"Registering GCM...");
						// Cleared because no TrackingTask will run; later broadcasts are stopped
						// by the registering flag instead.
						taskRunning = false;
						return;
					}
				}
			}

			String postUrl = null;

			// A package-replaced broadcast always uses the upgrade URL, whatever version is
			// stored.
			if (intent !=null && intent.getAction()!=null && 
					(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
							|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))){
				postUrl= TrackerConfig.getVersionUpgradeUrl(context);
			} else {
				String version= TrackerPrefs.getAppVersion(context);
				// No stored version means no earlier request got a 200, so this is reported as an
				// install.
				if (version ==null ) {
					postUrl = TrackerConfig.getInstallUrl(context);

					if (postUrl == null ){
						throw new NullPointerException("The af_TrackerURL must be set in AndroidManifest.xml");

					}
					String referrer = TrackerPrefs.getReferrer(context); 

					if (!TextUtils.isEmpty(referrer))
					{
						// The stored referrer is added as extra query text, e.g. an install URL
						// ending "?a=1" plus "af_publisher=X" becomes "?a=1&af_publisher=X".
						postUrl += "&" + referrer;
					}
				} else {
					String currentVersion= DeviceUtils.getAppVersionName(context);
					// Returns before startRequest, so taskRunning is left unchanged.
					if (currentVersion.equals(version)){
						// already tracked for this version
						return;
					}
					postUrl=  TrackerConfig.getVersionUpgradeUrl(context);
					if (pushEnabled) {
						// A changed registration id turns the upgrade report into an id update; a
						// null current id also counts as changed, because String.equals(null) is
						// false.
						if (!TrackerPrefs.getRegistrationId(context).equals(registrationId)) {
							postUrl = TrackerConfig.getRegIdUpdateUrl(context);
						}
					}

				}
			}
			startRequest(postUrl, registrationId);
		} catch (Exception e) {
			TrackerLogger.log(3, "doTrack Exception: " + e.getMessage());
		}
	}	

	/**
	 * taskRunning is set before the thread starts, so a broadcast arriving meanwhile already
	 * exits.
	 */
	private void startRequest(String Url, String registrationId) {
		try {
			trackingThread = new Thread(new TrackingTask(this, Url, registrationId));
			taskRunning = true;
			this.trackingThread.start();
		} catch (Exception e) {
			TrackerLogger.log(3, "post Exception: " + e.getMessage());
		}

	}

	/**
	 * Builds the JSON body: each field is added only when its value is non-null. An exception
	 * inside the inner try still returns the fields added up to that point; only a failure outside
	 * it returns null.
	 */
	final String  buildParams(String registrationId) {
		String jsonParams = null;

		try {
			String imei = DeviceUtils.getImei(context);
			String encodedImei = null;
			// Identifiers of length 0 or 1 are not sent.
			if (imei!=null && imei.length() >1) {

				try { 

					byte[] imeiBytes = Base64.encode(imei.getBytes(), Base64.DEFAULT);
					encodedImei = new String(imeiBytes);

				}  catch (Exception ex ) {
					encodedImei = null; 
				}
			}

			String odin = DeviceUtils.getOdin(context);
			String operator = DeviceUtils.getOperator(context);
			String networkType = DeviceUtils.getNetworkType(context);


			String packageName = context.getApplicationContext( ).getPackageName();

			JSONObject params = new JSONObject();

			try  {
				String appStoreUrl = TrackerConfig.getAppStoreName(context);
				// The store name is sent only when it is set and differs from "GooglePlay".
				if (appStoreUrl != null && !appStoreUrl.equals("GooglePlay")){
					params.put("af_appstore", appStoreUrl);
				}

				if (packageName != null) params.put("af_packagename" , packageName);

				// trim removes the line break that Base64.DEFAULT appends to its output.
				if (encodedImei !=null) params.put("af_imei" , encodedImei.trim());
				if (odin!=null) params.put("af_odin" , odin);

				if (DeviceUtils.getUdid(context)!=null){

					String udid = DeviceUtils.getUdid(context);
					if (udid != null) {
						try {
							byte[] udidBytes = Base64.encode(udid.getBytes(), Base64.DEFAULT);
							udid = new String(udidBytes);
							params.put("af_udid" , udid.trim());
						} catch (Exception ex) {
						}
					}

				}

				// The version code only gates the field; its value is the version name.
				if (DeviceUtils.getVersionCode(context)!= null)
					params.put("af_version", DeviceUtils.getVersionName(context));

				if (operator!=null) params.put("af_operator", operator);
				if (networkType !=null) params.put("af_networktype",networkType);

				if (DeviceUtils.getMake()!=null) params.put("af_ua_make", DeviceUtils.getMake());
				if (DeviceUtils.getModel()!=null) params.put("af_ua_model", DeviceUtils.getModel());
				params.put("af_ua_os", "Android");

				if (DeviceUtils.getOsVersion()!=null) params.put("af_ua_os_version", DeviceUtils.getOsVersion());
				if(DeviceUtils.getScreenSize()!=null)params.put("af_ua_screensize", DeviceUtils.getScreenSize());
				if(DeviceUtils.getAndroidId(context)!=null)params.put("af_android_id", DeviceUtils.getAndroidId(context));
				if(DeviceUtils.getAdvertisingId(context)!=null)params.put("af_advertising_id", DeviceUtils.getAdvertisingId(context));

				params.put("af_sdkver",sdkVersion);

				if(registrationId!=null)params.put("af_devicetoken", registrationId);

				TrackerLogger.log(0,"MimezaAppDownloadTracker Parameter: "+params.toString());

				TrackerLogger.log(4,"Acme download tracking initialized ...");
			} catch (JSONException e){
				e.printStackTrace( );
			} 
			catch (Exception e) {
				TrackerLogger.log(3, "encodeParams Exception: " + e.getMessage());
			}

			jsonParams = params.toString();
		} catch (Exception e) {
			return null;
		}
		return jsonParams;
	}

	/**
	 * The timeout comes from the stored string and stays 0 when it is absent or unparsable, e.g.
	 * "abc" is logged and 0 is used. Only a non-null response with status 200 counts as reachable.
	 */
	final boolean pingServer () {
		int networkTimeout =0;
		try {
			if (TrackerPrefs.getNetworkTimeOut(context)!=null) {
				networkTimeout = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(context));
			}
		} catch (Exception e)
		{
			TrackerLogger.log(3, "pingServer networkTimeOut Exception: " + e.getMessage());
		}
		String pingUrl = "http://ping.example";
		HttpResponse response =   SyncHttpClient.get(pingUrl, networkTimeout);
		if (response!=null && response.statusCode==200)
			return true;
		else 
			return false;
	}

	/**
	 * Starts SettingsTask on its own thread and returns at once; a null URL is only logged.
	 */
	private void fetchSettings (String Url) {
		try{

			if (Url!=null) 
			{
				Thread settingsThread = new Thread(new SettingsTask(this, Url));
				settingsThread.start();
			} else {
				TrackerLogger.log(0, "GetSettings : URL null");
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "post Exception: " + e.getMessage());
		}

	}

	/**
	 * Returns true only when GCM is supported and register was called with a non-empty sender id.
	 * The exception for an empty id is swallowed here, so the caller just sees false.
	 */
	private boolean registerGcm() {
		boolean isStarted = false;
		try {

			if (GcmHelper.isSupported(context))
			{
				GcmHelper.prepare(context);
				String senderId = TrackerConfig.getSenderId(context);
				if (TextUtils.isEmpty(senderId))
				{
					throw new NullPointerException("The SENDER_ID must not be null or empty. It should be configured in AndroidManifest.xml like <meta-data android:name=\"SENDER_ID\" android:value=\"senderid:[YOUR_SENDER_ID]\"/>");
				} else {
					GcmHelper.register(context, senderId);
					isStarted = true;
				}
			} 
		} catch (Exception e) {
		}
		return isStarted;
	}

	/**
	 * The WaitingTask fires once, after 60000 ms (one minute). The null check only guards this
	 * instance; onReceive's check of waitingTaskRunning guards across instances.
	 */
	private void startWaitingTimer(){
		try{
			if (waitingTimer == null) {			
				TrackerLogger.log(0, "Start the waiting task ");
				waitingTimer = new Timer();
				waitingTimer.schedule(new WaitingTask(this), 60000);
				waitingTaskRunning = true;
			} else {
				TrackerLogger.log(0, "Timer already schedule");
			}
		} catch (Exception e)
		{
			TrackerLogger.log(3, e.getMessage());
		}

	}

	/**
	 * Copies known keys from the settings JSON into prefs; absent keys leave stored values
	 * unchanged, and input of length 0 or 1 is ignored. A parse error stops at that key and keeps
	 * earlier keys saved.
	 */
	final void parseSettings(String data){
		try {
			TrackerLogger.log(0,"parseData of Settings: "+ data); 
			if (data!=null && data.length() >1)
			{
				JSONObject dataObj = new JSONObject(data);

				if (dataObj.has("af_DebugMode"))  {
					String value = dataObj.getString("af_DebugMode");
					if(value != null)  {
						TrackerPrefs.setDebugFlag(context, value);
						// Reconfigured right away so a new debug flag takes effect for the rest of
						// this run.
						TrackerLogger.configure(context);
					}
				}

				if (dataObj.has("af_InAppTracking"))  {
					String value = dataObj.getString("af_InAppTracking");
					if(value != null)  {
						TrackerPrefs.setInAppTrackingFlag(context, value);
					}
				}

				if (dataObj.has("af_OfflineTracker"))  {
					String value = dataObj.getString("af_OfflineTracker");
					if(value != null)  {
						TrackerPrefs.setOfflineTracker(context, value);
					}
				}

				if (dataObj.has("af_NetworkTimeOut"))  {	

					String value = dataObj.getString("af_NetworkTimeOut");
					if(value != null) {
						TrackerPrefs.setNetworkTimeout(context,value);
					}
				}

				if (dataObj.has("af_SessionTimeOut"))  {	

					String value = dataObj.getString("af_SessionTimeOut");
					if(value != null) {
						TrackerPrefs.setSessionTimeOut(context, value);
					}
				}

				if (dataObj.has("af_pnt"))  {	

					String value = dataObj.getString("af_pnt");
					if(value != null) {
						TrackerPrefs.setPnt(context, value);
					}
				}

				if (dataObj.has("af_ak"))  {	
					String value = dataObj.getString("af_ak");
					TrackerLogger.log(1, "setting ASSET_KEY");
					TrackerPrefs.setAssetKey(context, value);
				}

				if (dataObj.has("af_r53")) {
					String value = dataObj.getString("af_r53").trim();
					TrackerConfig.installUrlBase = trackerUrl;

					// a non-zero r53 value becomes a subdomain prefix of the tracker host
					if (!(value.equalsIgnoreCase("0")||value.equalsIgnoreCase("")) && isHostPrefix(value)){
						String instrUrl = TrackerConfig.installUrlBase;

						// A base with neither scheme is left unchanged, because replace finds
						// nothing.
						if(instrUrl.contains("https://")) {
							TrackerConfig.installUrlBase = instrUrl.replace("https://", "https://"+value+".");
						} else {
							TrackerConfig.installUrlBase = instrUrl.replace("http://", "http://"+value+".");
						}	
					}
					// Stored even when it is "0" or rejected; trackDownload checks it again before
					// using it on the settings URL.
					TrackerPrefs.setR53(context, value);
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "parseData: " + e.getMessage());
		}
	}

	/**
	 * Accepts dot-separated labels made of letters and digits, with hyphens only inside a label:
	 * "eu-1" and "a.b" match, while "-eu", "eu." and "a/b" do not.
	 */
	private static boolean isHostPrefix(String value) {
		return value != null && value.matches(
				"[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
	}

	/**
	 * Runs after a 200 tracking response. A publisher in the response replaces the one
	 * parseReferrer saved from the referrer.
	 */
	final void parseDownloadResponse(String data) {
		try{
			TrackerLogger.log(0, "parseDownlaodResponse : " +data);
			TrackerLogger.log(4,"Acme Download tracking successful with : "+data);
			if (data!=null && data.length() >1) {
				JSONObject dataObj = new JSONObject(data);
				if (dataObj.has("af_publisher"))  {
					String value = dataObj.getString("af_publisher");
					if(value != null)  {
						TrackerPrefs.savePublisher(context, value);
					}
				}
				if (dataObj.has("af_installDate"))  {
					String value = dataObj.getString("af_installDate");
					if(value != null)  {
						TrackerPrefs.saveInstallDate(context, value);
					}
				}

				if (dataObj.has("af_tid"))  {
					String value = dataObj.getString("af_tid");
					if(value != null)  {
						TrackerPrefs.saveDownloadTid(context, value);
					}
				}

				if (dataObj.has("af_subid"))  {
					String value = dataObj.getString("af_subid");
					if(value != null)  {
						TrackerPrefs.saveDownloadSubId(context, value);
					}
				}
			}
		} catch (Exception e)
		{
			TrackerLogger.log(3, "parseDownloadResponse: " + e.getMessage());
		}
	}

	/**
	 * Splits on '&' and takes the text after the first '=' in the first token starting with
	 * "af_publisher", e.g. "x=1&af_publisher=XYZ" gives "XYZ". A token with no '=' is taken whole,
	 * because indexOf returns -1. Invalid Base64 or a null referrer throws, is logged, and nothing
	 * is saved.
	 */
	void parseReferrer(String referrer) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(referrer, "&");
			String pubIdStr = null;
			while (tokenizer.hasMoreElements()) {
				String str = tokenizer.nextToken();

				if (str.startsWith("af_publisher")) {
					pubIdStr = str.substring(str.indexOf("=")+1); 
					TrackerLogger.log(0, "Referrer publisher matched: "+pubIdStr);
					break;
				}
			}

			// the publisher value is Base64 encoded
			if (pubIdStr !=null) {
				byte[] encodedBytes = Base64.decode(pubIdStr, Base64.DEFAULT);

				String decodedStr = new String(encodedBytes);
				TrackerLogger.log(0, "referrerSplitter decodedStr: "+decodedStr);
				TrackerPrefs.savePublisher(context, decodedStr);
			}

		} catch (Exception e) {
			TrackerLogger.log(0, "referrerSpliter Exception: "+ e.getMessage());
		}
	}

	/**
	 * Returns early while a task is running, while GCM registration is pending, or when the stored
	 * version equals the current one. These checks run before this.context is set.
	 */
	@Override
	public void onReceive(Context context, Intent intent) { 
		try {
			if (TrackerPrefs.isPushEnable(context)) {
				TrackerLogger.log(0, "onReceive MimezaAppDownloadTracker isPushEnable:");
				pushEnabled = true;
			} else {
				pushEnabled = TrackerConfig.isPushNotificationEnabled(context);
			}

			if (!TrackerLogger.configured) 
				TrackerLogger.configure(context);
			if (taskRunning) {
				TrackerLogger.log(0, "Exit because task is running...");
				return;
			}

			if (TrackerPrefs.isRegistering(context)) {
				TrackerLogger.log(0, "Exit because registering...");
				return;
			}

			String previousVersion= TrackerPrefs.getAppVersion(context);
			String currentVersion= DeviceUtils.getAppVersionName(context);
			if (previousVersion!=null && previousVersion.equals(currentVersion)) {
				TrackerLogger.log(0, "Exit because same version...");
				return;
			} 

			this.context = context.getApplicationContext();
			this.intent = intent;

			String droidomConfig = TrackerConfig.getDdSource(this.context);


			String referrer=null;
			if (!TextUtils.isEmpty(droidomConfig)) {
				// The configured source goes through the same Base64 decode in parseReferrer as a
				// store referrer does.
				referrer = "af_publisher="+TrackerConfig.getDdSource(this.context);
				TrackerLogger.log(1, "ddSource: " + droidomConfig);
			} else {
				referrer = getReferrer(this.intent);
				TrackerLogger.log(1, "Play store referrer: " + referrer);
			}
			if (!TextUtils.isEmpty(referrer))
			{
				TrackerLogger.log(0, "referrer: "+ referrer );
				parseReferrer(referrer);
				TrackerPrefs.saveReferrer(this.context, referrer);
				// The count is reset to 0 here; TrackingTask sets it to 1 after a 200 response.
				TrackerPrefs.saveDownloadCount(this.context, 0);
				track();
			} else {
				// Without a referrer, a non-Play store is tracked at once, and the Play path waits
				// unless one of the cases below applies.
				String appStoreUrl = TrackerConfig.getAppStoreName(this.context);

				if (!TextUtils.isEmpty(appStoreUrl) && !appStoreUrl.equals("GooglePlay")){
					track();
				}

				else if (waitingTaskRunning){
					TrackerLogger.log(0, "Exit because there is a waiting task is running.");
				} else {
					// Tracks right away when push registration has reported back or an earlier
					// version was already tracked (an upgrade); otherwise it waits for the
					// referrer.
					if ((pushEnabled && intent !=null && intent.getBooleanExtra("key_register_status", false))
							|| (TrackerPrefs.getAppVersion( this.context) !=null)) {
						track();
					} else{
						this.startWaitingTimer();
						// register the preference change listener
						TrackerPrefs.getPrefs(this.context).registerOnSharedPreferenceChangeListener(new PreferenceChangeListener(this));
					} 
				}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "onReceive Exception: " + e.getMessage());
		}
	}
	/**
	 * Unlike onReceive, this path configures the logger unconditionally. The settings thread runs
	 * alongside the tracking below, so a new af_r53 may only affect later runs.
	 */
	public void trackDownload(Context context, Intent intent) {
		try
		{		
			TrackerLogger.configure(context);
			this.context = context;

			String Url =  TrackerConfig.getSettingUrl(context); 

			try {
				// Any exception here is logged and leaves Url unprefixed.
				String prefR53 = TrackerPrefs.getR53(context).trim();

				// a non-zero r53 value becomes a subdomain prefix of the settings host
				if (prefR53.length() > 0 && !prefR53.equalsIgnoreCase("0") && isHostPrefix(prefR53)) {
					if(Url.contains("https://")) {
						Url = Url.replace("https://", "https://"+prefR53+".");
					} else {
						Url = Url.replace("http://", "http://"+prefR53+".");
					}
				}
			} catch (Exception e) { 
				TrackerLogger.log(3, "SharedPreferenceManager.getR53 Exception: " + e.getMessage());
			}
			if (!settingsFetched) {
				// A null settings URL also skips onReceive, but only until settings have been
				// fetched.
				if ( Url == null ) return;
				fetchSettings(	Url);
			}

			onReceive(context, intent);
		} catch (Exception e) {
			TrackerLogger.log(3, "trackerDownload Exception: " + e.getMessage());
		}
	}

}
