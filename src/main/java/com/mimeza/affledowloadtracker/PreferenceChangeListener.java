/*
 * Stops the one-minute waiting timer once the "download_count" preference changes: it unregisters
 * itself, clears waitingTaskRunning and cancels the tracker's timer.
 */
package com.mimeza.affledowloadtracker;

import android.content.SharedPreferences;

import com.mimeza.tracker.TrackerLogger;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener{

	final MimezaAppDownloadTracker tracker;
PreferenceChangeListener(MimezaAppDownloadTracker destTracker) {
		tracker = destTracker;
	}
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
			// Other keys are ignored and the listener stays registered; the flag is cleared only
			// when a timer exists.
			if (key.equals("download_count")) 
			{
				TrackerLogger.log(0,"Stop the waiting task");
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
				if (tracker.waitingTimer !=null) {
					TrackerLogger.log(0, "Cancle timer task:" );
					MimezaAppDownloadTracker.waitingTaskRunning = false;
					tracker.waitingTimer.cancel();
				}

			}
		}
}
