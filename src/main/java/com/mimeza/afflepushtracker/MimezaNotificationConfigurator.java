package com.mimeza.afflepushtracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimeza.tracker.TrackerLogger;

/**
 * Process-wide singleton. Settings persist in the "notification_configurator" preferences. The
 * custom notification handler is held in memory only and is gone after a process restart.
 */
public class MimezaNotificationConfigurator {

	private static MimezaNotificationConfigurator instance;
	private SharedPreferences preferences;
	int icon;
	int soundFile;
	boolean soundEnabled;
	boolean vibrateEnabled;
	private boolean pushEnabled;

	private MimezaCustomNotification customNotification;

	private MimezaNotificationConfigurator(Context context){
		try {
			preferences = getPreferences(context);
			icon = preferences.getInt("icon", 0);
			soundFile = preferences.getInt("soundfile", 0);
			// Sound, vibration and push default to enabled until saved otherwise. An icon or sound
			// file of 0 means none was configured.
			soundEnabled = preferences.getBoolean("sound_enable", true);
			vibrateEnabled = preferences.getBoolean("vibrate_enable", true);
			pushEnabled = preferences.getBoolean("push_enable", true);
		} catch (Exception e) {	}
	}

	private static SharedPreferences getPreferences(Context context){
		SharedPreferences pref= null;
		try {
			pref = context.getApplicationContext().getSharedPreferences("notification_configurator", Context.MODE_PRIVATE);
		} catch (Exception e) {}
		return pref;
	}

	private void save(){
		try {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("icon", icon);
			edit.putInt("soundfile", soundFile);
			edit.putBoolean("sound_enable", soundEnabled);
			edit.putBoolean("vibrate_enable", vibrateEnabled);
			edit.putBoolean("push_enable", pushEnabled);
			edit.commit();
		} catch (Exception e) {	}
	}

	/**
	 * Get the instance of MimezaNotificationConfigurator
	 * @param context Context
	 * @return instance of MimezaNotificationConfigurator
	 */
	public static MimezaNotificationConfigurator getInstance(Context context){
		try {
			// Only the first call's context loads the preferences; contexts passed later are
			// ignored.
			if(instance == null)
				instance = new MimezaNotificationConfigurator(context);
		} catch (Exception e) {}
		return instance;
	}

	public boolean isPushEnabled(){
		return pushEnabled;
	}

	/**
	 * get the custom notification handler registered with Mimeza push SDK
	 * @return the registered handler, or null if none was registered
	 */
	protected MimezaCustomNotification getCustomNotification(){
		return customNotification;
	}

	/**
	 * Configure the notification to push to notification tray
	 * @param notificationIcon icon showing in status bar while push message is received
	 * @param soundEnable true to enable the sound feature, false otherwise
	 * @param vibrateEnable true to enable the vibration feature, false otherwise
	 * @param soundFile Specifies the resource id of the notification sound
	 * @param customNotification Specifies the custom notification implementation if the push message should be processed by applicatoin.
	 */
	public void config(int notificationIcon, boolean soundEnable, boolean vibrateEnable, int soundFile, MimezaCustomNotification customNotification){
		try {
			// Writes go to the shared instance and are persisted with commit(), which writes
			// synchronously on the calling thread. This method leaves pushEnabled unchanged.
			instance.icon = notificationIcon;
			instance.soundFile = soundFile;
			instance.soundEnabled = soundEnable;
			instance.vibrateEnabled = vibrateEnable;
			instance.save();
			this.customNotification = customNotification;
		} catch (Exception e) {}
	}
	/**
	 * Enable or disable the push notification feature 
	 * @param enablePush true to enable push notifications, false otherwise
	 */
	public void setEnablePushNotification(boolean enablePush){
		try {
			TrackerLogger.log(1,"setEnablePushNotification : " + enablePush);
			instance.pushEnabled = enablePush;
			instance.save();
		} catch (Exception e) {}

	}
	
}
