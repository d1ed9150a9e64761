/*
 * Handles message 0 by sending the head of offlineQueue with a new SendTrackerTask. The head stays
 * in the list for parseResult to remove after success, and an empty or null queue clears sending
 * instead. Other message codes are ignored.
 */
package com.mimeza.affleinapptracker;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.tracker.TrackerLogger;

class TrackerHandler extends Handler {

	@Override
	public void handleMessage(final Message message) {
		TrackerItem event = null;
		try {
			switch (message.what) {		
			case 0:
				if(MimezaInAppTracker.offlineQueue != null && MimezaInAppTracker.offlineQueue.size() > 0){
					event = (TrackerItem)MimezaInAppTracker.offlineQueue.get(0);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// From Honeycomb on, the thread-pool executor is named explicitly; older
						// versions use execute.
						new SendTrackerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TrackerItem[]{event});
					} else {
						new SendTrackerTask().execute(new TrackerItem[]{event});
					}
				}
				else
					MimezaInAppTracker.sending = false;
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			TrackerLogger.log(4, "handleMessage Exception..:" + e.getMessage());
		}
	}
}
