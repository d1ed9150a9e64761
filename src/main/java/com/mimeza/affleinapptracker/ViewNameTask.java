/*
 * Runs one page view on its own worker thread. It builds the item with buildTrackerEvent, fills in
 * time spent and the previous page from the tracker's static page state, advances that state and
 * hands the item to doTrack. It matches EventTask except that it keeps the given event name and
 * lets AppExit end the page chain.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.os.Looper;

import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import java.util.Hashtable;

class ViewNameTask implements Runnable {
	private final Context context;
	private final String pageName;
	private final String pageDetail;
	private final String eventName;
	private final Hashtable extraParams;

	ViewNameTask(final Context context, final String pageName,final String pageDetail, final String eventName,
			final Hashtable extraParams) {
		this.context = context;
		this.pageName = pageName;
		this.pageDetail = pageDetail;
		this.eventName = eventName;
		this.extraParams = extraParams;
	}

	@Override
	public void run() {
	try{
		long timeSpent = 0;
		Looper.prepare();
		final TrackerItem trackerEvent = MimezaInAppTracker.buildTrackerEvent(context, pageName, pageDetail, eventName, this.extraParams);

		
		if (MimezaInAppTracker.previousPage != null) {
			try {
				// Time spent is this item's timeIn minus lastTimeIn, e.g. 900 - 600 = 300; a
				// failed parse leaves 0.
				timeSpent = Long.parseLong(trackerEvent.getTimeIn()) - MimezaInAppTracker.lastTimeIn;
			} catch (Exception e) {
				TrackerLogger.log(3, "Exception: " + e.getMessage());
			}

			// Time spent and the previous page are set only with offline tracking on.
			if(TrackerPrefs.isOfflineTracking(context)){
				if (MimezaInAppTracker.trackerStorage == null) {
					MimezaInAppTracker.trackerStorage = TrackerStore.getInstance(context);
				}
				
				trackerEvent.setTimeSpent(String.valueOf(timeSpent));
				trackerEvent.setPrevPage(MimezaInAppTracker.previousPage);
			}				
		}else{
			// With no previous page, a fixed time spent of "5" is used.
			trackerEvent.setTimeSpent("5");
		}

		// AppExit, in any letter case, clears previousPage, so the next view gets the fixed time
		// spent and no previous page.
		if(eventName != null && eventName.equalsIgnoreCase(MimezaInAppTracker.APP_EXIT)){
			MimezaInAppTracker.previousPage = null;
		}else
			MimezaInAppTracker.previousPage = pageName;
		
		try {
			// lastTimeIn is updated even after AppExit; it only matters once previousPage is set
			// again.
			MimezaInAppTracker.lastTimeIn = Long.parseLong(trackerEvent.getTimeIn());
		} catch (Exception e) {
			TrackerLogger.log(3, "Exception: " + e.getMessage());
		}

		MimezaInAppTracker.doTrack(context, trackerEvent);
		
	} catch(Exception ex){
		TrackerLogger.log(3, "inAppTrackerViewName Exception: " + ex.getMessage());
	}
	}
}
