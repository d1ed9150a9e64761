/*
 * Receives push messages and turns them into tracking events and notifications. onMessage accepts
 * a push only after registration for the current app version and with push enabled, saves its push
 * id, logs push_receive, and then either hands the extras to the app's MimezaCustomNotification
 * when the app is in the foreground or posts a notification. Tapping that notification restarts
 * this service with action_open_popup, which logs push_open and forwards the extras to a callback
 * receiver named in the manifest. The receive, open and deep-link paths can arm an alarm whose
 * action_stop_timer intent later clears the PNS timer flag and web-open parameters.
 */
package com.mimeza.afflepushtracker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mimeza.tracker.BitmapCache;
import com.mimeza.tracker.DeviceUtils;
import com.mimeza.tracker.TrackerConfig;
import com.mimeza.tracker.TrackerLogger;
import com.mimeza.tracker.TrackerPrefs;
import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.gcm.GcmBaseService;

import java.util.List;

public class PushService extends GcmBaseService {

	
	public static final String ACTION_PUSH_RECEIVER = "com.affletrackersdk.ACTION_PUSH_RECEIVER";
	/**
	 * Set by onMessage just before its foreground path calls handlePushOpen; when true,
	 * handlePushOpen stops after logging the open and skips the callback receiver. It is instance
	 * state, so it only holds within one service object.
	 */
	boolean customHandled = false;
	/**
	 * Both timer PendingIntents use this code with the same target and action, so they match each
	 * other and a cancel or set from any timer path replaces an alarm armed by another.
	 */
	private static int timerRequestCode = 1;
	
	
	/**
	 * Returns the number after the first '=' of a key=value string: "r=42" gives 42 and "a=5=6"
	 * gives 5. A null or empty string, a bare "42" with no '=', or a non-numeric value all give 0.
	 */
	private int parseIntParam(String req) {
		try {
			if (!TextUtils.isEmpty(req)) {
				String[] keyCompounds = req.split("=");
				if (keyCompounds.length > 1) {
					try {
						return Integer.parseInt(keyCompounds[1]);
					} catch (NumberFormatException e) {
						TrackerLogger.log(3,"NumberFormatException - " + e.getMessage());
					}
				}
			}
		} catch (Exception e) {}
		return 0;
	}
	
	private Notification buildSimpleNotification(Context context,int reid, Bundle extras,String title,String message) {
		Notification notification = null;
		try {
			notification = buildTextNotification(context, reid, extras, title, message).build();
		} catch (Exception e) {}
		return notification;
	}
	
	
	/**
	 * Fetches the image through BitmapCache at full screen width and 192 dp height, e.g. density
	 * 3.0 gives 576 px. If no bitmap is obtained the plain text notification is returned instead;
	 * any exception yields null.
	 */
	private Notification buildBigPictureNotification(Context context,int reid, Bundle extras,String title,String message,String url) {
		Notification notification = null;
		try {
			Bitmap bigPicture = null;
			if (url != null && !url.equals("")) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();

				int width = metrics.widthPixels;
				final float density = metrics.density;
				int height = (int)(192 * density);
				BitmapCache bitmapCache = BitmapCache.getInstance(context);
				bigPicture = bitmapCache.getBitmap(context, url, width, height);
			}

			if (bigPicture == null) {
				return buildSimpleNotification(context, reid, extras, title, message);
			}

			NotificationCompat.Builder builder = createPopupBuilder(context, reid, extras);
			builder.setPriority(NotificationCompat.PRIORITY_MAX)
			.setContentTitle(title).setContentText(message)
			.setStyle(new NotificationCompat.BigPictureStyle()
			.bigPicture(bigPicture)
			.setBigContentTitle(title)
			.setSummaryText(message));

			notification = builder.build();
		} catch (Exception e) {
			
		}
		return notification;
	}
	
	
	/**
	 * FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same code and intent before a
	 * new one is created.
	 */
	private PendingIntent createTimerIntent(){
		PendingIntent timerIntent = null;
		try {
			Intent intent = new Intent(PushService.this,PushService.class);
			intent.setAction("action_stop_timer");
			timerIntent = PendingIntent.getService(getApplicationContext(), timerRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (Exception e) {}

		return timerIntent;

	}


	
	

	/**
	 * Base builder for the big-picture notification. buildTextNotification repeats the same
	 * configurator rules in its own copy, so a change to sound, vibration or icon handling here
	 * does not reach the text notification.
	 */
	private NotificationCompat.Builder createPopupBuilder(Context context,int reid,Bundle extras) {
		 NotificationCompat.Builder popup = null;
		 try {
			 PendingIntent contentIntent = createPopupIntent(context, reid, extras);

				popup = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis());

				MimezaNotificationConfigurator configurator = MimezaNotificationConfigurator.getInstance(PushService.this);

				int defaultFlag =0;
				// A positive soundFile plays that raw resource and keeps DEFAULT_SOUND out;
				// vibration is still ORed in below. With soundFile 0, sound on and vibrate on, the
				// defaults become DEFAULT_SOUND | DEFAULT_VIBRATE; with both off, setDefaults is
				// skipped.
				if(configurator.soundFile > 0){
					popup.setSound(Uri.parse("android.resource://" + getPackageName() + "/" +configurator. soundFile));
				}else{
					if(configurator.soundEnabled){
						defaultFlag = Notification.DEFAULT_SOUND;
					}
				}
				if(configurator.vibrateEnabled){
					if(defaultFlag == 0){
						defaultFlag = Notification.DEFAULT_VIBRATE;
					}else{
						defaultFlag |= Notification.DEFAULT_VIBRATE;
					}
				}

				if(defaultFlag != 0){
					popup.setDefaults(defaultFlag);
				}

				if(configurator.icon > 0){
					popup.setSmallIcon(configurator.icon);
				}else{
					ApplicationInfo appInfo = context.getApplicationInfo();
					popup.setSmallIcon(appInfo.icon);
				}
				return popup;
		} catch (Exception e) {}
		return popup;
	}


	/**
	 * Posts only when push is enabled and ad2csrc equals "1"; a missing title becomes the app
	 * label and a missing message an empty string. The id parsed from r is both the notification
	 * id and the tap PendingIntent's request code, so a later push with the same r replaces the
	 * earlier one, and every push whose r parses to 0 shares id 0.
	 */
	private void showPushNotification(Context context ,Bundle extras) {
		if (extras != null) {
			try {
				TrackerLogger.log(0,"extras: " + extras);
				
				String ad2csrc=extras.getString("ad2csrc");
				if (MimezaNotificationConfigurator.getInstance(context).isPushEnabled()
						&& !TextUtils.isEmpty(ad2csrc)
						&& ad2csrc.equals("1")) {

					String title = extras.getString("title");
					if(title == null){
						title=context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
					}
					String message = "";
					message = extras.getString("message");
					if(message == null)
						message="";
					int reid = parseIntParam(extras.getString("r"));
					String url = extras.getString("image_url");
					Notification notification = null;
					if(TextUtils.isEmpty(url)){
						notification = buildSimpleNotification(context, reid, extras, title, message);
					}else{
						notification = buildBigPictureNotification(context, reid, extras, title, message, url);
					}
					// Thrown only to reach the catch below, which drops the push without
					// notifying.
					if (notification == null) {
						throw new NullPointerException("Notification could not be null");
					}

					NotificationManager notificationMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
					notificationMgr.notify(reid, notification);
				}else{
					TrackerLogger.log(0,"Push is disable or the source of push message may not come from Ad2c server to be generated.");
				}
			} catch (Exception e) {}
		}
	}

	
	/**
	 * The stop timer is armed here only when push-receive events are disabled, since onMessage
	 * arms it on receipt otherwise. After logging push_open it returns if customHandled is true;
	 * otherwise it calls the callback receiver's onReceive directly on this thread with an
	 * ACTION_PUSH_RECEIVER intent instead of broadcasting it.
	 */
	private void handlePushOpen(Bundle extras) {
		TrackerLogger.log(1,"handlePushOpen called: ");
		// Moves this service's handler onto the looper from MimezaInAppTracker, so later start
		// requests to this instance queue there rather than on its own HandlerThread.
		super.initHandler(MimezaInAppTracker.getLooper());
		TrackerPrefs.setWebOpenParms(getApplicationContext(), TrackerPrefs.defaultUrl);
		boolean isPushReceiveEvent = false;
		try {
			isPushReceiveEvent = TrackerConfig.isPushReceiveEventEnabled(getApplication().getApplicationContext());
			TrackerLogger.log(0,"handlePushOpen isPushReceiveEvent: "+isPushReceiveEvent);
			if(!isPushReceiveEvent){
				TrackerLogger.log(0,"Start the timer at: "+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
				AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				long interval = 0;
				if (TrackerPrefs.getPnt(PushService.this) != null) {
					try {
						// The saved value is in seconds: "30" gives 30000 ms. A non-numeric value
						// leaves interval at 0, so the alarm is due at once; the multiply is int
						// arithmetic, so values above 2147483 seconds overflow before widening to
						// long.
						interval =  Integer.parseInt(TrackerPrefs.getPnt(PushService.this)) * 1000;
					} catch (Exception e) {
						TrackerLogger.log(3,"handlePushOpen getPNT Exception: "+e.getMessage());
					}
				} else {
					interval = TrackerConfig.getPntInterval(PushService.this) * 1000;
				}
				TrackerLogger.log(0,"handlePushOpen getPNT: "+interval);
				// Cancelling first makes a repeated open restart the countdown from now.
				alarmManager.cancel(createTimerIntent());
				alarmManager.set(AlarmManager.RTC_WAKEUP,interval + System.currentTimeMillis(), createTimerIntent());
				TrackerPrefs.savePnsTimer(PushService.this, true);
			}
			MimezaInAppTracker.inAppTrackerViewName(PushService.this,null,null, "push_open",null);
			TrackerLogger.log(4,"Mimeza push notification open successful");
			
			if (customHandled) {
				return;
			}
			
			BroadcastReceiver receiver = getCallbackReceiver();

			if (extras != null && receiver != null) {
				Intent intent = new Intent(ACTION_PUSH_RECEIVER);
				intent.putExtras(extras);
				receiver.onReceive(PushService.this, intent);
			}
		} catch (Exception e) {
			TrackerLogger.log(1,"handlePushOpen Exception: "+e);
		}
	}
	private PendingIntent createWebTimerIntent(Context context) {
		Log.i("Mimeza", "createTimerPendingIntentWeb called");
		PendingIntent pi = null;
		try {
			Intent  intent = new Intent(context,PushService.class);
			intent.setAction("action_stop_timer");
			pi = PendingIntent.getService(context, timerRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (Exception e) {
			Log.i("Mimeza", "createTimerPendingIntentWeb Exception"+e);
		}
		return pi;
	}

	/**
	 * Reusing reid as the request code keeps tap intents of different pushes apart, while
	 * FLAG_CANCEL_CURRENT replaces the extras of an earlier one with the same reid.
	 */
	private PendingIntent createPopupIntent(Context context,int reid, Bundle extras) {
		PendingIntent pi = null;
		try {
			Intent intent = new Intent(PushService.this,PushService.class);
			intent.setAction("action_open_popup");
			intent.putExtras(extras);
			pi = PendingIntent.getService(context, reid, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (Exception e) {}

		return pi;
	}

	/**
	 * Reads the class name under the callback_receiver meta-data key of this service's manifest
	 * entry and builds it through its no-arg constructor, a new instance on each call. No
	 * meta-data, an unknown class, a failing constructor or a class that is not a
	 * BroadcastReceiver all end in null.
	 */
	private BroadcastReceiver getCallbackReceiver() {
		try {
			ComponentName comp = new ComponentName(this, getClass());
			ServiceInfo serviceInfo = this.getPackageManager().getServiceInfo(comp,
					PackageManager.GET_META_DATA);
			String clazzName = serviceInfo.metaData.getString("callback_receiver");
			if (clazzName != null) {
				Class<?> clazz = Class.forName(clazzName);
				Object instance = clazz.newInstance();
				if (instance instanceof BroadcastReceiver) {
					return (BroadcastReceiver) instance;
				} else {
					throw new IllegalArgumentException("The class "
							+ clazzName + " must be an instance of BroadcastReceiver");
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {}

		TrackerLogger.log(0,"Couldn't get the activity class");
		return null;
	}


	/**
	 * Text notification with BigTextStyle so long messages expand; sound, vibration and icon
	 * follow the same rules as createPopupBuilder.
	 */
	private NotificationCompat.Builder buildTextNotification(Context context,int reid,Bundle extras,String title, String message) {
		NotificationCompat.Builder popup = null;
		try {
			PendingIntent contentIntent = createPopupIntent(context, reid, extras);

			popup = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentIntent(contentIntent)
			.setWhen(System.currentTimeMillis());

			MimezaNotificationConfigurator configurator = MimezaNotificationConfigurator.getInstance(PushService.this);

			int defaultFlag =0;
			if(configurator.soundFile > 0){
				popup.setSound(Uri.parse("android.resource://" + getPackageName() + "/" +configurator. soundFile));
			}else{
				if(configurator.soundEnabled){
					defaultFlag = Notification.DEFAULT_SOUND;
				}
			}
			if(configurator.vibrateEnabled){
				if(defaultFlag == 0){
					defaultFlag = Notification.DEFAULT_VIBRATE;
				}else{
					defaultFlag |= Notification.DEFAULT_VIBRATE;
				}
			}

			if(defaultFlag != 0){
				popup.setDefaults(defaultFlag);
			}

			if(configurator.icon > 0){
				popup.setSmallIcon(configurator.icon);
			}else{
				ApplicationInfo appInfo = context.getApplicationInfo();
				popup.setSmallIcon(appInfo.icon);
			}
		} catch (Exception e) {}
		return popup;
	}
	/**
	 * Arms the stop-timer alarm on receipt with the same interval rules as handlePushOpen and sets
	 * both the push-receive and PNS timer flags; the alarm's action_stop_timer clears only the PNS
	 * flag.
	 */
	private void setTimerForPushReceive(){
		try {
			TrackerLogger.log(0,"PushReceive Start the timer at: "+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			long interval = 0;
			if (TrackerPrefs.getPnt(PushService.this) != null) {
				try {
					interval =  Integer.parseInt(TrackerPrefs.getPnt(PushService.this)) * 1000;
				} catch (Exception e) {
					TrackerLogger.log(3,"handlePushReceive setTimerForPushReceive getPNT Exception: "+e.getMessage());
				}
			} else {
				interval = TrackerConfig.getPntInterval(PushService.this) * 1000;
			}
			TrackerLogger.log(0,"setTimerForPushReceive getPNT: "+interval);
			alarmManager.cancel(createTimerIntent());
			alarmManager.set(AlarmManager.RTC_WAKEUP,interval + System.currentTimeMillis(), createTimerIntent());
			TrackerPrefs.savePushReceiveTimer(getApplicationContext(), true);
			TrackerPrefs.savePnsTimer(PushService.this, true);
		} catch (Exception e) {}
	}
	
	/**
	 * Treats the app as foreground when the top activity of the first task from getRunningTasks(1)
	 * belongs to this package; a null or empty list or any exception gives false.
	 */
	private boolean checkAppisForground(Context context){
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// get the info from the currently running task
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);


			if(taskInfo!=null && taskInfo.size()>0){
				ComponentName componentInfo = taskInfo.get(0).topActivity;

				if(context.getApplicationInfo().packageName.equals(componentInfo.getPackageName())){
					return true;
				}
			}
		} catch (Exception e) { }
		return false;
	}



	/**
	 * Deep-link counterpart of handlePushOpen: arms the stop timer and logs af_webopen. It uses
	 * only the passed context and createWebTimerIntent, because handleDeepLink is called on a
	 * PushService made with new, which has no base context of its own.
	 */
	private void handleWebOpen(Context context) {
		try {
			TrackerLogger.log(0,"Start the timer at: "+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			long interval = 0;
			if (TrackerPrefs.getPnt(context) != null) {
				try {
					interval =  Integer.parseInt(TrackerPrefs.getPnt(context)) * 1000;
				} catch (Exception e) {
					TrackerLogger.log(3,"handleWebOpen getPNT Exception: "+e.getMessage());
				}
			} else {
				interval = TrackerConfig.getPntInterval(context) * 1000;
			}
			TrackerLogger.log(0,"handleWebOpen getPNT: "+interval);
			alarmManager.cancel(createWebTimerIntent(context));
			alarmManager.set(AlarmManager.RTC_WAKEUP,interval + System.currentTimeMillis(), createWebTimerIntent(context));
			TrackerPrefs.savePnsTimer(context, true);
			MimezaInAppTracker.inAppTrackerViewName(context,null,null, "af_webopen",null);
		} catch (Exception e) {
			TrackerLogger.log(1,"handlePushOpen Exception: "+e);
		}
	}
	
	private boolean suppressStop;
	
	@Override
	protected void stopSelfById(int startId) {
		try {
			if (suppressStop == false) {
				super.stopSelfById(startId);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Drops the push unless the app version saved at registration equals the current version name.
	 * A missing or empty r is saved as the placeholder "pushId". In the foreground the app's
	 * MimezaCustomNotification gets the extras and nothing is shown if none is registered; in the
	 * background a notification is posted and the open is recorded on tap.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
				String registerStateVersion = TrackerPrefs.getAppVersion(context);
				String currentVersion = DeviceUtils.getAppVersionName(context);
				if(registerStateVersion !=null && currentVersion.equals(registerStateVersion)){
					// Device and its app version have been registered.
					if(!MimezaNotificationConfigurator.getInstance(context).isPushEnabled()){
						TrackerLogger.log(1,"Push Notification disable");
					}else{
						String r = intent.getExtras().getString("r");
						if(TextUtils.isEmpty(r)){
							r = "pushId";
						}
						TrackerPrefs.savePushId(PushService.this, r);
						if(TrackerConfig.isPushReceiveEventEnabled(context)){
							setTimerForPushReceive();
						}
						
						
						
						MimezaInAppTracker.inAppTrackerViewName(PushService.this,null,null, "push_receive",null);
						TrackerLogger.log(4,"Mimeza push notification receive successful");

						if(checkAppisForground(context)){
							customHandled = true;
							MimezaCustomNotification customNotification = MimezaNotificationConfigurator.getInstance(context).getCustomNotification();
							if(customNotification !=null){
								// handlePushOpen runs first, so the open is logged before the
								// app's handler sees the push.
								handlePushOpen(intent.getExtras());
								customNotification.onMimezaPushReceive(intent.getExtras());
							}else{
								TrackerLogger.log(1,"Please Register MimezaCustomNotification Listener");
							}
						}else{
							customHandled = false;
							showPushNotification(context ,intent.getExtras());
						}
					}
				}else{
					TrackerLogger.log(0,"Exit because still not register success to server...");
				}

		} catch (Exception e) {	
			TrackerLogger.log(3,"onMessage PushService: "+e.getMessage());
		}

	}


	@Override
	protected void onError(Context context, String errorId) {
	}
	
	/**
	 * Each of af_cid, ad2csrc, type and eventid must be present: a missing one makes
	 * getQueryParameter return null, toString throws, and nothing is saved. For
	 * ?af_cid=7&ad2csrc=1&type=a&eventid=9 the web-open parameters become
	 * "&ad2csrc=1&type=a&eventid=9&af_webopen=1" and the saved reid is "7".
	 */
	public void handleDeepLink(Context context,Intent intent,Uri uri)
	{
		try {
			String af_reid ;
			Log.i("Mimeza", "SharedPreferenceManager.getFlagPNSTimer: ..." + TrackerPrefs.isPnsTimer(context));
			
				af_reid = uri.getQueryParameter("af_cid").toString();
				String ad2csrc = "ad2csrc="+uri.getQueryParameter("ad2csrc").toString();
				String type = "type="+uri.getQueryParameter("type").toString();
				String eventId = "eventid="+uri.getQueryParameter("eventid").toString();
				TrackerPrefs.setWebOpenParms(context, "&"+ad2csrc+"&"+type+"&"+eventId+"&af_webopen=1");
				TrackerPrefs.saveReid(context, af_reid);
				handleWebOpen(context);
			} catch (Exception e) {
				TrackerLogger.log(1,"inAppBrowserDeeplinking Exception- : "+e);
			}
		
	}


	/**
	 * Returns a one-element array with the configured sender id; an empty id throws inside the
	 * try, is caught, and null is returned.
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		TrackerLogger.logToFile(context, 1, "PushService getSenderIds Call: ");
		String[] senderIds = null;
		try {
			String senderId = TrackerConfig.getSenderId(context);
			if (TextUtils.isEmpty(senderId)) {
				throw new NullPointerException(
						"The SENDER_ID must not be null or empty. It should be configured in AndroidManifest.xml "
								+ "like <meta-data android:name=\"SENDER_ID\" android:value=\"senderid:[YOUR_SENDER_ID]\"/>");
			} else {
				senderIds = new String[] { senderId };
			}
		} catch (Exception e) {}
		return senderIds;
	}
	
	/**
	 * Clears the registering flag and sets registered before calling the download tracker's
	 * onReceive directly with key_register_status true.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		try {
			TrackerLogger.log(0,"onRegistered");
			MimezaAppDownloadTracker downloadTracker	= new MimezaAppDownloadTracker();
			Intent downloadIntent = new Intent();
			downloadIntent.putExtra("key_register_status", true);
			TrackerPrefs.saveRegistering(context, false);
			TrackerPrefs.saveRegistered(context, true);
			downloadTracker.onReceive(context, downloadIntent);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	/**
	 * Runs on the handler's looper for each start request. action_stop_timer comes from the alarm
	 * and ends the timer window; unknown actions go to GcmBaseService. An intent with no action
	 * throws on equals and is dropped, and the handler still stops by start id afterwards.
	 */
	@Override
	public void handleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if (action.equals("action_open_popup")) {
				// a tapped notification always goes to the callback receiver
				customHandled = false;
				handlePushOpen(intent.getExtras());
			} else if (action.equals("action_stop_timer")) {
				TrackerLogger.log(0,"Stop the timer at: "+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
				TrackerPrefs.savePnsTimer(getApplicationContext(), false);
				TrackerPrefs.setWebOpenParms(getApplicationContext(), TrackerPrefs.defaultUrl);
				
			} else {
				super.handleIntent(intent);
			}
		} catch (Exception e) {
		}
	}

}
