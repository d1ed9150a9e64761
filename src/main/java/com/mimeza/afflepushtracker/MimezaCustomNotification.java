package com.mimeza.afflepushtracker;

import android.os.Bundle;

/**
 * The app's own handling of a push that arrives while the app is in the foreground; no
 * notification is posted then. Registered through MimezaNotificationConfigurator.config.
 */
public interface MimezaCustomNotification {
	void onMimezaPushReceive(Bundle extras);
}
