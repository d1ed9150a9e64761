package com.mimeza.afflepushtracker;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {

	final LooperService service;

	public ServiceHandler(LooperService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			service.handleIntent((Intent) msg.obj);
		} catch (Exception e) {
			
		}
		// Stopping by start id keeps the service alive when newer starts arrived. This runs also
		// when handleIntent throws.
		service.stopSelfById(msg.arg1);
	}
}
