package com.mimeza.gcm;

import android.content.Context;
import android.content.Intent;

import com.mimeza.afflepushtracker.LooperService;

/**
 * Service that GCM's REGISTRATION and RECEIVE intents are started on. It keeps the registration
 * id and hands each result or message to the subclass, on the service's worker thread.
 */
public abstract class GcmBaseService extends LooperService {

	protected GcmBaseService() {
		super("GcmBaseService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void handleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				GcmHelper.saveRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GcmHelper.getRegistrationId(this);
				GcmHelper.saveRegistrationId(this, "");
				onUnregistered(this, oldId);
			} else if (error != null) {
				onError(this, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String type = intent.getStringExtra("message_type");
			if (type == null || "gcm".equals(type)) {
				onMessage(this, intent);
			}
		}
	}
}
