/*
 * Runs one in-app event on its own worker thread. It builds the item through generateTrackerEvent,
 * then fills in time spent and the previous page from the tracker's static page state. It then
 * moves that state on to this page and hands the item to doTrack. The fields only carry the
 * arguments of inAppEventTrackerViewName into run.
 */
package com.mimeza.affleinapptracker;

import android.content.Context;
import android.os.Looper;

import com.mimeza.affleinapptracker.tracker.TrackerItem;
import com.mimeza.affleinapptracker.tracker.TrackerStore;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

import java.util.Hashtable;

class EventTask implements Runnable {
	private final Context context;
	private final String pageName;
	private final String pageDetail;
	private final String eventName;
	private final String prevPageName;
	private final String eventValue;
	private final String currency;
	private final int quantity;
	private final Hashtable extraParams;

	EventTask(final Context context, final String pageName,final String pageDetail, final String eventName, final String prevPageName,
			final String eventValue, final String currency, final int quantity, final Hashtable extraParams) {
		this.context = context;
		this.pageName = pageName;
		this.pageDetail = pageDetail;
		this.eventName = eventName;
		this.prevPageName = prevPageName;
		this.eventValue = eventValue;
		this.currency = currency;
		this.quantity = quantity;
		this.extraParams = extraParams;
	}

	@Override
public void run() {
	try{
			long timeSpent = 0;
			// Each task runs on a fresh Thread, so prepare is called once per thread; a second
			// call on the same thread would throw.
			Looper.prepare();
			final TrackerItem trackerEvent = MimezaInAppTracker.generateTrackerEvent(context, pageName, pageDetail, eventName, prevPageName, eventValue, currency, quantity, this.extraParams);

			
			if (MimezaInAppTracker.previousPage != null) {
				try {
					// Time spent is this event's timeIn minus the last tracked one, e.g. 1700 -
					// 1200 = 500; if the parse fails it stays 0.
					timeSpent = Long.parseLong(trackerEvent.getTimeIn()) - MimezaInAppTracker.lastTimeIn;
				} catch (Exception e) {
					TrackerLogger.log(3, "Exception: " + e.getMessage());
				}

				// Time spent and the previous page are written only when offline tracking is on;
				// otherwise the item keeps what buildTrackerEvent set.
				if(TrackerPrefs.isOfflineTracking(context)){
					if (MimezaInAppTracker.trackerStorage == null) {
						MimezaInAppTracker.trackerStorage = TrackerStore.getInstance(context);
					}
					
					trackerEvent.setTimeSpent(String.valueOf(timeSpent));
					trackerEvent.setPrevPage(MimezaInAppTracker.previousPage);
				}				
			}else{
				// With no previous page, for example on the first event or after a session
				// timeout, a fixed time spent of "5" is sent.
				trackerEvent.setTimeSpent("5");
			}
	
			 // Updated before doTrack, so the next event of either task type sees this page as its
			 // previous one.
			 MimezaInAppTracker.previousPage = pageName;
			
			try {
				MimezaInAppTracker.lastTimeIn = Long.parseLong(trackerEvent.getTimeIn());
			} catch (Exception e) {
				TrackerLogger.log(3, "Exception: " + e.getMessage());
			}

			MimezaInAppTracker.doTrack(context, trackerEvent);
		
	} catch(Exception ex){
		TrackerLogger.log(3, "inAppEventTrackerViewName Exception: " + ex.getMessage());
	}
	}
}
