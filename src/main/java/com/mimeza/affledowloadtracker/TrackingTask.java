/*
 * Runs once per startRequest: it pings the server, then posts the buildParams body to the chosen
 * URL. On HTTP 200 it saves the registration id, parses the response, stores the app version and a
 * download count of 1, and flushes the in-app tracker's offline queue. Both the ping-failure path
 * and the post path clear taskRunning, so the next broadcast can track again.
 */
package com.mimeza.affledowloadtracker;

import android.os.Looper;

import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.tracker.HttpResponse;
import com.mimeza.tracker.SyncHttpClient;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

class TrackingTask implements Runnable {
	private final String registrationId;
	private final String url;
	final MimezaAppDownloadTracker tracker;

	
	TrackingTask (MimezaAppDownloadTracker destTracker, String Url, String regId) {
	  tracker = destTracker;
	  url = Url;
	  registrationId = regId;
	}
	public void run() {
		// This thread is created fresh for each request, so preparing its looper here is valid;
		// Looper.prepare throws if the thread already has one.
		Looper.prepare();
		if (!tracker.pingServer())
		{
			TrackerLogger.log(0, "Exit because ping server fail...");
			MimezaAppDownloadTracker.taskRunning = false;
		} else{
			HttpResponse response;

			int networkTimeout =0;

			try {
				if (TrackerPrefs.getNetworkTimeOut(tracker.context)!=null) {
					networkTimeout = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(tracker.context));
				}
			}catch (Exception e)
			{		
				TrackerLogger.log(3, "Post networkTimeOut Exception: " + e.getMessage());
			}

			// Stays null if reading it throws; the post is still sent.
			String assetKey = null;
			try{
				assetKey = TrackerPrefs.getAssetKey(tracker.context);
			}
			catch (Exception e)
			{
				TrackerLogger.log(1, "MimezaAppDownloadTracker assetKey: " + e.getMessage());
			}

			// plain http posts without the asset key
			if (url.contains("http://")) {
				response = SyncHttpClient.post(url, tracker.buildParams(registrationId), networkTimeout);
			} else {
				response = SyncHttpClient.postSecure(url, tracker.buildParams(registrationId), assetKey, networkTimeout);
			}
			if (response!=null) 
			{
					if (response.statusCode==200) {
						if (registrationId!=null) { 
							TrackerLogger.log(0, "RegistrationId: "+registrationId);
							TrackerPrefs.saveRegistrationId(tracker.context, registrationId);
						}
						if (response.body!=null)
						{
							 tracker.parseDownloadResponse(response.body);
						}	
						// The saved version makes later broadcasts exit as the same version and
						// makes track take the upgrade path; it is stored only after a 200.
						TrackerPrefs.saveAppVersion(tracker.context);
						TrackerPrefs.saveDownloadCount(tracker.context, 1);

						MimezaInAppTracker.refreshOfflineQueue(tracker.context);
					}
				}
			// Cleared for non-200 or null responses as well, so the next broadcast retries the
			// report.
			MimezaAppDownloadTracker.taskRunning = false;
			// the in-app tracker's sends run on this looper when its class was first loaded on this thread
			if (response!=null && MimezaInAppTracker.getLooper() == Looper.myLooper())
				Looper.loop();
				
		     }
		}

}
