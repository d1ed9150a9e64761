package com.mimeza.afflepushtracker;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mimeza.tracker.TrackerLogger;

/**
 * Subclasses get the launch URI through onHandleMimezaUri. Deep-link tracking runs first, and only
 * when the intent carries data.
 */
public abstract class MimezaDeepLinkingActivity extends ActionBarActivity{

	public abstract void onHandleMimezaUri(Uri uri);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Uri uri  = getIntent().getData();
			TrackerLogger.log(5,"MimezaDeepLinkingActivity called,uri" +  uri);
			if(uri !=null){
				PushService pushService = new PushService();
				pushService.handleDeepLink(getApplicationContext(), getIntent(), uri);
			}	
			// This is called even when the intent has no data, so implementations must accept a
			// null URI. Exceptions here are only logged.
			onHandleMimezaUri(uri);
		} catch (Exception e) {
			TrackerLogger.log(1,"Exception in MimezaDeepLinkingActivity :" + e);
		}
	}
}
