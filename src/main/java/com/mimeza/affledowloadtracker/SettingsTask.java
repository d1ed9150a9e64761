/*
 * Fetches remote settings on its own thread and passes a 200 response body to parseSettings; the
 * timeout comes from stored prefs and stays 0 when absent or unparsable.
 */
package com.mimeza.affledowloadtracker;

import com.mimeza.tracker.HttpResponse;
import com.mimeza.tracker.SyncHttpClient;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;

class SettingsTask implements Runnable {
	final MimezaAppDownloadTracker tracker;
	private final String url;
	SettingsTask (MimezaAppDownloadTracker destTracker, String Url)
	{
		tracker = destTracker;
		url = Url;
	}
	
	public void run() {
		 int networkTimeout =0;
	  TrackerLogger.log(0, "GetSetting URL: "+	 url);
	  HttpResponse response;
	  try {
		  if (TrackerPrefs.getNetworkTimeOut(tracker.context)!=null) {
			  networkTimeout = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(tracker.context));
		  } 
		
	  }catch (Exception e) {
		 TrackerLogger.log(3, "GetSetting networkTimeOut Exception: " + e.getMessage());
	  }
	  
	  if (url.contains("http://")) {
		  response= SyncHttpClient.get(url, networkTimeout);
		} else {		
		response = SyncHttpClient.getSecure(url, null, networkTimeout);
		}
	   // Set before the status check, so a failed or non-200 fetch is not retried in this process.
	   MimezaAppDownloadTracker.settingsFetched = true; 
	   if (response !=null ) {
		   if (response.statusCode ==200) {
			  
			   tracker.parseSettings(response.body.toString()); 
			   MimezaAppDownloadTracker.settingsFetched = true;
		   }
	   }
	  }

}
