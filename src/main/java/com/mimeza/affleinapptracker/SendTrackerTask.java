/*
 * Sends one queued item off the calling thread with sendRequest and handles the outcome in
 * onPostExecute. A 200 reply goes to parseResult, which moves the chain on. Any failure sets the
 * item to mode 0, stores it again in offline mode and clears sending, so nothing more is sent
 * until a later doTrack starts a new chain.
 */
package com.mimeza.affleinapptracker;

import android.os.AsyncTask;

import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.tracker.HttpResponse;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

class SendTrackerTask extends AsyncTask {

	/**
	 * Set in executeRequest so that handleResponse knows which item the response belongs to.
	 */
	private TrackerItem trackerEvent = null;

	public SendTrackerTask() {}

	/**
	 * Only the first item is sent; an empty or null array yields null.
	 */
	protected HttpResponse executeRequest(TrackerItem... params) {
		try {
			if(params != null && params.length > 0){
				trackerEvent = params[0];
				return MimezaInAppTracker.sendRequest(trackerEvent);
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "doInBackground Exception: " + e.getMessage());
		}
		return null;
	}

	protected void handleResponse(HttpResponse resp) {
		
		try {
			if (resp.statusCode == 200){
				MimezaInAppTracker.parseResult(trackerEvent, resp.body);
			}
			else {
				trackerEvent.setMode(0);
				if(TrackerPrefs.isOfflineTracking(MimezaInAppTracker.appContext)){
					TrackerLogger.log(1, "Fail: save offline.");
					MimezaInAppTracker.trackerStorage.updateTrackerObject(trackerEvent);
				}else{
					TrackerLogger.log(2, "offlineTracking disable");
				}
				
				MimezaInAppTracker.sending = false;
			}
		} catch (Exception e) {
			// sendRequest returns null for anything but status 200, so failed sends reach this
			// block through resp.statusCode and get the same failure handling.
			TrackerLogger.log(3, "onPostException: " + e.getMessage());
			try{
			
			trackerEvent.setMode(0);
			if(TrackerPrefs.isOfflineTracking(MimezaInAppTracker.appContext)){
				TrackerLogger.log(1, "Fail: save offline.");
				MimezaInAppTracker.trackerStorage.updateTrackerObject(trackerEvent);
			}else{
				TrackerLogger.log(3, "offlineTracking disable");
			}
			
			MimezaInAppTracker.sending = false;
			} catch (Exception e1) {}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast holds because TrackerHandler passes a TrackerItem[] as the varargs array.
		return executeRequest((TrackerItem[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {

		handleResponse((HttpResponse) result);
	}
}
