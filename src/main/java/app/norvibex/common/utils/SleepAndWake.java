package app.norvibex.common.utils;

import android.os.Handler;
import android.os.Looper;

/** Wakes its listener once, on the main thread, after the given milliseconds. */
public class SleepAndWake {

	public interface Listener {
		void onWake();
	}

	public SleepAndWake(final Listener listener, int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onWake();
			}
		}, delay);
	}
}
