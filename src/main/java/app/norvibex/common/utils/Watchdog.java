package app.norvibex.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One background thread that calls each added Watchable on the main thread at its interval, and
 * onWatchdogClose once it is stopped. It also keeps the list of the app's named processes.
 */
public class Watchdog extends Thread {

	public interface Watchable {
		void onWatchdogCheck(long when);

		void onWatchdogClose();
	}

	private static final long TICK = 10;
	private static Watchdog instance;
	private static final Map<Integer, String> processes = new HashMap<>();
	private static int lastProcess = 0;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Watched> watched = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	private static class Watched {
		final Watchable watchable;
		final long interval;
		long last;

		Watched(Watchable watchable, long interval) {
			this.watchable = watchable;
			this.interval = interval;
		}
	}

	private Watchdog() {
		super("Watchdog");
	}

	/** The running watchdog, started on the first call after a stop. */
	public static synchronized Watchdog getInstance() {
		if (instance == null) {
			instance = new Watchdog();
			instance.start();
		}
		return instance;
	}

	public static synchronized void stopInstance() {
		if (instance != null) {
			instance.running = false;
			instance.interrupt();
			instance = null;
		}
	}

	/** Calls watchable.onWatchdogCheck every interval milliseconds. */
	public void add(Watchable watchable, long interval) {
		watched.add(new Watched(watchable, interval));
	}

	@Override
	public void run() {
		while (running) {
			final long now = System.currentTimeMillis();
			for (final Watched item : watched) {
				if (now - item.last >= item.interval) {
					item.last = now;
					main.post(new Runnable() {
						@Override
						public void run() {
							item.watchable.onWatchdogCheck(now);
						}
					});
				}
			}
			try {
				sleep(TICK);
			} catch (InterruptedException e) {
				// stopped
			}
		}
		for (final Watched item : watched) {
			main.post(new Runnable() {
				@Override
				public void run() {
					item.watchable.onWatchdogClose();
				}
			});
		}
	}

	/** Adds a named process to the list and returns its id. */
	public static synchronized int addProcessS(String name) {
		processes.put(++lastProcess, name);
		return lastProcess;
	}

	/** Removes the process of that id, if it has that name. */
	public static synchronized void removeProcessS(int id, String name) {
		processes.remove(id, name);
	}
}
