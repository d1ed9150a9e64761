package com.mimeza.affledowloadtracker;

import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import java.util.TimerTask;

/**
 * Runs when no referrer came within the wait: the install is then tracked as organic, unless a
 * tracking task started or the install was tracked meanwhile.
 */
class WaitingTask extends TimerTask {
	final MimezaAppDownloadTracker tracker;

	WaitingTask(MimezaAppDownloadTracker destTracker) {
		tracker = destTracker;
	}

	public void run() {
		MimezaAppDownloadTracker.waitingTaskRunning = false;
		tracker.waitingTimer.cancel();
		if (!MimezaAppDownloadTracker.taskRunning && TrackerPrefs.getAppVersion(tracker.context) == null) {
			TrackerLogger.log(0, "No referrer received: track an organic install");
			tracker.track();
		}
	}
}
