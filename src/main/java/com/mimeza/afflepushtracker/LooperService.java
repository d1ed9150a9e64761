/*
 * Runs each start request off the main thread. onCreate starts a named HandlerThread and a
 * ServiceHandler on its looper. onStartCommand queues the intent with its start id through
 * onStart, and the handler later calls handleIntent and then stopSelfById. initHandler can swap in
 * another looper, after which new requests run there instead.
 */
package com.mimeza.afflepushtracker;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class LooperService extends Service {

	protected abstract void handleIntent(Intent intent);

	private volatile Looper looper;
	private HandlerThread thread;
	private volatile ServiceHandler handler;
	private String threadName;
	private boolean redeliver;

	
	protected void stopSelfById(int startId){
		try {
			stopSelf(startId);
		} catch (Exception e) {
			
		}
	}
	/**
	 * Creates a LooperService. 
	 * @param name Used to name the worker thread.
	 */
	public LooperService(String name) {
		threadName = name;
	}

	/**
	 * Replaces both looper and handler, so onStart posts later requests to the given looper; the
	 * service's own HandlerThread keeps running until onDestroy.
	 */
	protected void initHandler(Looper looper){
		try {
			this.looper = looper;
			handler = new ServiceHandler(this, this.looper);
		} catch (Exception e) {}
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			thread = new HandlerThread("IntentService[" + threadName + "]");
			thread.start();
			looper = thread.getLooper();
			handler = new ServiceHandler(this, looper);
		} catch (Exception e) {}

	}

	@Override
	public void onDestroy() {
		// quits the service's own worker thread, not a looper that initHandler adopted
		if (thread != null) thread.quit();
	}

	
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			Message msg = handler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent;
			handler.sendMessage(msg);
		} catch (Exception e) {}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// redeliver is private and not assigned here, so it stays false and every start returns
		// START_NOT_STICKY.
		return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}


}
