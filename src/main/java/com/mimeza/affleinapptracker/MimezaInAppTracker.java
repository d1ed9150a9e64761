/*
 * Tracks page views and in-app events and delivers them to the tracking server one at a time. The
 * public calls start a thread per event, and EventTask or ViewNameTask builds a TrackerItem here.
 * doTrack stores it when offline tracking is on and, given a network and a recorded download,
 * loads offlineQueue and posts message 0 to the handler. TrackerHandler then sends the queue head
 * with SendTrackerTask, which calls sendRequest and, on status 200, parseResult, which removes the
 * item and posts again until the queue is empty. All this state is static and shared across
 * threads, with lock guarding doTrack and parseResult's queue edit.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.tracker.SessionObject;
import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.tracker.DeviceUtils;
import com.mimeza.tracker.HttpResponse;
import com.mimeza.tracker.SyncHttpClient;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MimezaInAppTracker {
	/**
	 * String to indicate a "App Exit" custom event.
	 */
	public static final String APP_EXIT = "AppExit";
	/**
	 * Chosen afresh by each sendRequest call from the event name, so its value only reflects the
	 * last send.
	 */
	private static String serverUrl;
	/**
	 * Created lazily by buildTrackerEvent and dropped there once isSessionTimedOut reports true;
	 * parseResult passes each server reply to it.
	 */
	private static SessionObject trackerSession = null;
	static TrackerStore trackerStorage = null;
	/**
	 * timeIn of the last tracked event, used by the tasks to compute time spent; parseResult
	 * resets it to 0 when it finds the queue empty.
	 */
	static long lastTimeIn = 0;
	/**
	 * Page of the last tracked event, or null when there is none yet, after a session timeout,
	 * after AppExit, or once parseResult finds the queue empty.
	 */
	static String previousPage = null;
	/**
	 * Items waiting to be sent, head first; the head stays in the list while in flight and
	 * parseResult removes it after success. refreshOfflineQueue and queueTracker replace the whole
	 * list.
	 */
	static ArrayList offlineQueue;
	static Context appContext;
	/**
	 * True while a send chain runs, so doTrack only appends to offlineQueue. It is cleared when
	 * the handler or parseResult finds the queue empty, and after a failed send.
	 */
	static boolean sending = false;
	/**
	 * Serializes doTrack calls from the task threads with the queue edit in parseResult.
	 */
	private static final Object lock = new Object();
	/** Sends the queued tracker items one after another. */
	private static Handler handler = new TrackerHandler();

	/**
	 * Get the {@link Looper} of the handler that sends the queued tracker items.
	 * 
	 * @return The {@link Looper} of the tracker handler
	 */
	public static Looper getLooper() {
		// The handler is created when the class loads, with the no-argument Handler constructor,
		// so this is the Looper of that thread.
		return handler.getLooper();
	}

	/**
	 * Reloads the stored items into offlineQueue, then posts message 0 so TrackerHandler sends the
	 * head; if loading throws, the queue keeps its old contents and nothing is posted.
	 */
	public static void refreshOfflineQueue(final Context context) {
		try {
			if (trackerStorage == null)
				trackerStorage = TrackerStore.getInstance(context);

			offlineQueue = trackerStorage.getTrackerObjects(context);

			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "putTrackerObjectsToServer Exception: " + e.getMessage());
		}
	}

	/**
	 * Sends one item synchronously and returns the response only when its status is 200. Any other
	 * status, a null event or any exception yields null, which SendTrackerTask treats as a
	 * failure.
	 */
	static HttpResponse sendRequest(final TrackerItem event) {
		HttpResponse request;
		try {
			if(event == null){
				return null;
			}
			try{
				// The endpoint follows the event name: push_open, push_receive and af_webopen have
				// their own URLs, and every other name, null included, uses the event URL.
				if(event != null && event.getEvent() != null && "push_open".equals(event.getEvent())){
					serverUrl = TrackerConfig.getPushOpenUrl(appContext);
				}else if(event != null && event.getEvent() != null && "push_receive".equals(event.getEvent())){
					serverUrl = TrackerConfig.getPushReceiveUrl(appContext);					
				}else if(event != null && event.getEvent() != null && "af_webopen".equals(event.getEvent())){
					serverUrl = TrackerConfig.getReferrerUrl(appContext);
				}else{
					serverUrl = TrackerConfig.getEventUrl(appContext);
				} 
				try{
					int timeOut = 0;
					// A missing or non-numeric timeout preference leaves timeOut at 0, which is
					// passed on as is.
					try{
						if (TrackerPrefs.getNetworkTimeOut(appContext) != null) {
							timeOut = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(appContext));
						}
					}catch (Exception e) {
						TrackerLogger.log(3, "sendTrackerObject networkTimeOut Exception: " + e.getMessage());						
					}
					
					String keyId = null;
					try{
						keyId = TrackerPrefs.getAssetKey(appContext);
					}catch(Exception e){
						TrackerLogger.log(1, "MimezaAppDownloadTracker assetKey: "+e.getMessage());
					}
					
			        if(serverUrl.contains("http://")){
			        	request = SyncHttpClient.post(serverUrl, buildRequestParams(event), timeOut);
			        }else{
			        	request = SyncHttpClient.postSecure(serverUrl, buildRequestParams(event), keyId, timeOut);					
			        }				
			        
			        if(request != null && request.statusCode == 200){
			        	return request;
			        }			
				}catch(JSONException e){
					TrackerLogger.log(1, "JSONException: "+e.getMessage());
					
				}     
				
			}catch(Exception e){				
			}
			// Reached after a JSONException, a non-200 reply or any other failure, all swallowed
			// here.
			request = null;
		} catch (Exception e) {
			request = null;
		}
		return request;
	}
	
	/**
	 * Builds an item for the current session. It drops a timed-out session and clears previousPage
	 * so the next event starts a new page chain, and creates a session if none exists. It then
	 * fills the page fields and extra parameters and stamps the session's page time before
	 * buildFromSession. Returns null if it fails before the item is created, else the item as far
	 * as it got.
	 */
	static TrackerItem buildTrackerEvent(Context context, final String pageName, final String pageDetail, final String eventName,
			final Hashtable extraParams){
		TrackerItem event = null;
		try{
			if (MimezaInAppTracker.trackerSession != null && MimezaInAppTracker.trackerSession.isSessionTimedOut()) {
				MimezaInAppTracker.trackerSession.destroySession();
				trackerSession = null;
				previousPage = null;
			}
			if (MimezaInAppTracker.trackerSession == null) {
				MimezaInAppTracker.trackerSession = SessionObject.createSession(context);
			} 
			
			event = new TrackerItem();
			event.setEvent(eventName);
			event.setPage(pageName);
			// The previous page starts out as the current page; the tasks overwrite it with
			// previousPage when offline tracking is on and a previous page exists.
			event.setPrevPage(pageName);
			event.setPageDetail(pageDetail);
			if(extraParams != null){
				// The Hashtable becomes a JSON object, so {sku=a1} is stored as the string
				// {"sku":"a1"}.
				JSONObject jObject = new JSONObject(extraParams);
				TrackerLogger.log(1, "jObject String: "+jObject.toString());
				event.setExtraParams(jObject.toString());
			}
			
			if (MimezaInAppTracker.trackerSession != null) {
				MimezaInAppTracker.trackerSession.setPageTime(DeviceUtils.getCurrentTime());
			}
			event.buildFromSession(MimezaInAppTracker.trackerSession);
			
		} catch(Exception e){
			TrackerLogger.log(3, "generateTrackerObject Exception: " + e.getMessage());
		}

		return event;
	}
	
	/**
	 * Builds an in-app event whose base event name is always "0". The real event name, the
	 * prevPageName argument, value, currency and quantity go into the P fields that
	 * buildRequestParams sends as af_pevent, af_ptid, af_pamount, af_pcurrency and af_pqty.
	 * Returns null when buildTrackerEvent fails, since the first setter then throws and is caught.
	 */
	static TrackerItem generateTrackerEvent(Context context, final String pageName,final String pageDetail, final String eventName, final String prevPageName,
			final String eventValue, final String currency, final int quantity, final Hashtable extraParams) {
		TrackerItem event = null;
		try{
			event = buildTrackerEvent(context, pageName, pageDetail, "0", extraParams);
			event.setPEvent(eventName);
			event.setPTid(prevPageName);
			event.setPAmount(eventValue);
			event.setPCurrency(currency);
			event.setPQty(quantity);
		} catch(Exception ex){
			TrackerLogger.log(3, "generateTrackerObject Exception: " + ex.getMessage());
		}

		return event;
	}

	
	/**
	 * Queues or starts sending an item under lock. With offline tracking the item is stored first,
	 * and if a chain is already sending it is appended to offlineQueue for that chain to reach.
	 * Otherwise, with a network and a recorded download, sending is set and the queue is reloaded
	 * from storage or, without offline tracking, set to just this item. With no download recorded,
	 * trackDownload runs instead and this item is not sent now.
	 */
	static void doTrack(final Context context, final TrackerItem event) {
		synchronized (lock) {
			try {
				if (MimezaInAppTracker.appContext == null) {
					// Only the first caller sets it, and it holds the application context rather
					// than the one passed in.
					MimezaInAppTracker.appContext = context.getApplicationContext();
				}
				
				if(TrackerPrefs.isOfflineTracking(context)){
					if (MimezaInAppTracker.trackerStorage == null) {
						MimezaInAppTracker.trackerStorage = TrackerStore.getInstance(context);
					}
					
					TrackerItem queEvent = MimezaInAppTracker.trackerStorage.insertTrackerObject(event);
					if(sending && queEvent != null){
						offlineQueue.add(queEvent);
						return;
					}
				}else{
					TrackerLogger.log(1, "offlineTrcaking disable");
				}
				
				if (DeviceUtils.hasNetworkConnection(context)) {
					// track the download first if it has not been reported yet
					if(TrackerPrefs.getDownloadCount(context) > 0){
						sending = true;
						if(TrackerPrefs.isOfflineTracking(context)){
							refreshOfflineQueue(context);
						}else{
							queueTracker(event);
						}
					}else{
						new MimezaAppDownloadTracker().trackDownload(context, null);
					}
				} else {
					// Without a network nothing is sent; in offline mode the stored item waits for
					// a later doTrack that reloads the queue.
					TrackerLogger.log(0, "No network connection");
				}
				
			} catch (Exception e) {
				TrackerLogger.log(3, "doTrack Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Handles a 200 reply: the body goes to the session, the stored row is deleted in offline
	 * mode, and the item leaves the queue before message 0 asks for the next. Trace with queue [A,
	 * B]: A succeeds, leaving [B] and a new send; B succeeds, leaving [] and a post that makes
	 * TrackerHandler clear sending. The else branch, which also resets the page state, runs only
	 * if the queue was already null or empty on entry.
	 */
	static void parseResult(final TrackerItem event, final String body){
		try {
			if (MimezaInAppTracker.trackerSession != null)
				MimezaInAppTracker.trackerSession.parseResponse(body);
			
			if(TrackerPrefs.isOfflineTracking(MimezaInAppTracker.appContext)){
				if(MimezaInAppTracker.trackerStorage != null)
					MimezaInAppTracker.trackerStorage.deleteItem(event.getId());
			}else{
				TrackerLogger.log(3, "offlineTracking disbale");
			}
			
			// doTrack appends to the same queue under this lock on other threads
			synchronized (lock) {
			if(offlineQueue != null && offlineQueue.size() > 0){
				// ArrayList.remove(Object) drops the first element equal to the item.
				offlineQueue.remove(event);
				TrackerLogger.log(1, "complete offline: "+event.getId()+", size: "+offlineQueue.size());
				handler.sendEmptyMessage(0);
			}else{
				lastTimeIn = 0;
				previousPage = null;
				sending = false;
			}
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "parseResult Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Replaces offlineQueue with a one-item list and posts message 0; a null item leaves the old
	 * queue in place, but the message is still posted.
	 */
	private static void queueTracker(TrackerItem trackerItem){
		ArrayList queue = null;
		try {
			queue = new ArrayList();
			if(trackerItem != null){
				queue.add(trackerItem);
				offlineQueue = queue;
			}
			
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			TrackerLogger.log(3, "putTrackerObjectsToServer(TrackerObject) Exception: " + e.getMessage());
		}
	}

	/**
	 * Build the JSON string to be sent to the server.
	 */
	private static String buildRequestParams(final TrackerItem event) throws JSONException {
		// JSONObject.put with a null value stores no key, so a null page, session id or similar
		// field is simply absent from the body.
		final JSONObject jsonObj = new JSONObject();

		jsonObj.put("af_sessionid", event.getSessionId());
		jsonObj.put("af_page", event.getPage());
		// An empty or null detail falls back to the page name, e.g. page "Cart" with no detail
		// sends af_page_detail "Cart".
		if(event.getPageDetail() == null || event.getPageDetail().length() == 0){
			jsonObj.put("af_page_detail", event.getPage());
		}else
			jsonObj.put("af_page_detail", event.getPageDetail());
		
		// push_open and null event names send no af_event.
		if(event.getEvent() != null && !"push_open".equals(event.getEvent()))
			jsonObj.put("af_event", event.getEvent());
		
		try{
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
			// Attribution values are copied from the default preferences only when the key exists;
			// a failure here skips the rest of this block but not the request.
			if(sPref != null && sPref.contains("af_publisher")){
				jsonObj.put("af_publisher",sPref.getString("af_publisher", ""));
				TrackerLogger.log(0, "buildRequestParams publisher: "+sPref.getString("af_publisher", ""));
			}
			if(sPref != null && sPref.contains("af_installDate")){
				jsonObj.put("af_installDate",sPref.getString("af_installDate", ""));
				TrackerLogger.log(0, "buildRequestParams InstallDate: "+sPref.getString("af_installDate", ""));
			}
			if(sPref != null && sPref.contains("af_tid")){
				jsonObj.put("af_tid", sPref.getString("af_tid",""));
				TrackerLogger.log(0, "buildRequestParams download tid: "+sPref.getString("af_tid", ""));
			}
			if(sPref != null && sPref.contains("af_subid")){
				jsonObj.put("af_subid", sPref.getString("af_subid",""));
				TrackerLogger.log(0, "buildRequestParams download subid: "+sPref.getString("af_subid", ""));
			}
		}catch(Exception e){
			TrackerLogger.log(0, "buildRequestParam Exception: "+e.getMessage());
		}
		
		
		jsonObj.put("af_guid", event.getUniqueVisitorCookie());
		jsonObj.put("af_fingerprint", event.getFingerprint());
		jsonObj.put("af_operator", event.getOperator());
		jsonObj.put("af_networktype", event.getNetworkType());
		jsonObj.put("af_udid", event.getUdid());
		jsonObj.put("af_timein", event.getTimeIn());
		jsonObj.put("af_prevtimein", event.getPrevTimeIn());
		jsonObj.put("af_mode", String.valueOf(event.getMode()));
		jsonObj.put("af_source", event.getSource());
		
		if (event.getPEvent() != null) {
			jsonObj.put("af_pevent", event.getPEvent());
		}
		if (event.getPTid() != null) {
			jsonObj.put("af_ptid", event.getPTid());
		}
		if (event.getPAmount() != null) {
			jsonObj.put("af_pamount", event.getPAmount());
		}
		if (event.getPCurrency() != null) {
			
			// A code that isValidCurrency rejects, say "abc", is still sent, as "Err_abc".
			if(DeviceUtils.isValidCurrency(event.getPCurrency()))
				jsonObj.put("af_pcurrency", event.getPCurrency());
			else
				jsonObj.put("af_pcurrency", "Err_"+event.getPCurrency());
		}
		// A quantity of 0 or below is left out.
		if (event.getPQty() > 0) {
			jsonObj.put("af_pqty", String.valueOf(event.getPQty()));
		}
		// Mode 0 is what SendTrackerTask sets after a failed send, so resent items carry
		// af_timeout.
		if (event.getMode() == 0) {
			jsonObj.put("af_timeout", event.getTimeout());
		}
		jsonObj.put("af_timespent", event.getTimeSpent());
		jsonObj.put("af_prevpage", event.getPrevPage());
		if (event.getVersion() != null) 
			jsonObj.put("af_version", event.getVersion());
		
		if(TrackerPrefs.getRegistrationId(appContext) != null){
			jsonObj.put("af_devicetoken", TrackerPrefs.getRegistrationId(appContext));
		}
		
		// push events always carry the push id; other events only while the pns timer is set
		if(!"push_open".equals(event.getEvent()) && !"push_receive".equals(event.getEvent())){
			// Applies only to non-push items in mode 1 that name an event or pevent while the pns
			// timer is set. The preference writes below happen while the body is built, before the
			// request is made, so they take effect whatever the send's outcome.
			if((!TextUtils.isEmpty(event.getEvent()) || !TextUtils.isEmpty(event.getPEvent())) && TrackerPrefs.isPnsTimer(appContext) && event.getMode() == 1){
				if(TrackerPrefs.getWebOpenParms(appContext).length() > 1){
					// af_webopen items never get af_reid; adding it clears the timer and resets
					// the web-open parameters to defaultUrl.
					if(TrackerPrefs.getReid(appContext).length() > 1 && !"af_webopen".equalsIgnoreCase(event.getEvent())){
						jsonObj.put("af_reid", TrackerPrefs.getReid(appContext));				
						TrackerPrefs.savePnsTimer(appContext, false);
						TrackerPrefs.setWebOpenParms(appContext, TrackerPrefs.defaultUrl);
					}
				}else{
					// The timer is cleared even when there is no push id longer than one character
					// to send.
					if(TrackerPrefs.getPushId(appContext).length() > 1)
						jsonObj.put("af_r", TrackerPrefs.getPushId(appContext));
					TrackerPrefs.savePnsTimer(appContext, false);
				} 
			}
		}else if(TrackerPrefs.getPushId(appContext).length() > 1){
			jsonObj.put("af_r", TrackerPrefs.getPushId(appContext));
		}
		
		
		if (event.getExtraParams() != null) {
			jsonObj.put("af_extraParams", event.getExtraParams());
		}
		
		if (DeviceUtils.getMake() != null) {
			jsonObj.put("af_ua_make", DeviceUtils.getMake());
		}
		if (DeviceUtils.getModel() != null) {
			jsonObj.put("af_ua_model", DeviceUtils.getModel());
		}
		
		jsonObj.put("af_ua_os", "Android");
		if (DeviceUtils.getOsVersion() != null) {
			jsonObj.put("af_ua_os_version", DeviceUtils.getOsVersion());
		}
		if (DeviceUtils.getScreenSize() != null) {
			jsonObj.put("af_ua_screensize", DeviceUtils.getScreenSize());
		}
		
		if (DeviceUtils.getAndroidId(appContext) != null) {
			jsonObj.put("af_android_id", DeviceUtils.getAndroidId(appContext));
		}
		
		if (DeviceUtils.getAdvertisingId(appContext) != null) {
			jsonObj.put("af_advertising_id", DeviceUtils.getAdvertisingId(appContext));
		}
		jsonObj.put("af_sdkver", "6.1.2");
		

		TrackerLogger.log(0, "InAppTracker Parameter: " + jsonObj.toString());
		// getString throws for a missing key, e.g. af_extraParams when no extra parameters were
		// given. The empty catch then skips the log line without affecting the returned body.
		try{
		if(jsonObj.toString().contains("af_pevent"))
			TrackerLogger.log(4, "Northwind InAppTracker initialized with : {af_page:"+jsonObj.getString("af_page")+",af_page_detail:"+jsonObj.getString("af_page_detail")+",af_pevent:"+jsonObj.getString("af_pevent")
					+",af_ptid:"+jsonObj.getString("af_ptid")+",af_pqty:"+jsonObj.getString("af_pqty")+",af_pcurrency:"+jsonObj.getString("af_pcurrency")
					+",af_pamount:"+jsonObj.getString("af_pamount")+",af_extraParams:"+jsonObj.getString("af_extraParams")+"}");
		else
			TrackerLogger.log(4, "Northwind InAppTracker initialized with : {af_page:"+jsonObj.getString("af_page")+",af_page_detail:"+jsonObj.getString("af_page_detail")+",af_event:"+jsonObj.getString("af_event")
					+",af_extraParams:"+jsonObj.getString("af_extraParams")+"}");
		}catch(Exception e){}
		
		return jsonObj.toString();
	}
	
	/**
	 * Starts one thread per call running EventTask, only when in-app tracking is enabled; the
	 * logger is configured on first use. Quantity comes before currency here but after it in
	 * EventTask's constructor, so they swap places in the call below.
	 */
	public static void inAppEventTrackerViewName(final Context context, 
			final String pageName, 
			final String pageDetail,
			final String eventName,
			final String prevPageName, 
			final String eventValue,
			final int quantity,
			final String currency, 
			final Hashtable extraParams) {
		try{
			if(! TrackerLogger.configured){
				TrackerLogger.configure(context);
			}
			
			if (TrackerPrefs.isInAppTracking(context)) {
				new Thread(new EventTask(context, pageName, pageDetail, eventName, prevPageName, eventValue, currency, quantity, extraParams)).start();
			}else{
				TrackerLogger.log(0, "InApp Tracking is disable");
			}
		}catch(Exception ex){
				TrackerLogger.log(3, "InApp Event Tracker Exception: " + ex.getMessage());
		}
	}

	/**
	 * Same flow for page views with ViewNameTask; passing APP_EXIT as eventName clears
	 * previousPage after that view.
	 */
	public static void inAppTrackerViewName(final Context context, final String pageName, final String pageDetail,final String eventName,final Hashtable extraParams) {
		try{
			if(! TrackerLogger.configured){
				TrackerLogger.configure(context);
			}
				
			if (TrackerPrefs.isInAppTracking(context)) {
				new Thread(new ViewNameTask(context, pageName, pageDetail, eventName,extraParams)).start();
			}else{
				TrackerLogger.log(0, "InApp Tracking is disable");
			}
		} catch(Exception ex){
			TrackerLogger.log(3, "InApp ViewName Exception: " + ex.getMessage());
		}
	}

}
