package app.norvibex.common;

import android.content.Context;

import java.io.File;

/**
 * State shared by the whole app: the log tag, the application context and name (set by the
 * Application at start), the run mode of the background threads and the app's storage folders.
 */
public class Globals {

	public static final String TAG = "ReplayRecorder";

	public static Context appContext;
	public static String appName;
	public static RunMode runMode = RunMode.RUN;

	/** The background threads loop while the mode is RUN; FINISHING ends them. */
	public enum RunMode {
		RUN, FINISHING;

		public boolean isRun() {
			return this == RUN;
		}
	}

	/** Saved clips. */
	public static String getRecordedPath() {
		return getPath("recorded");
	}

	/** Videos copied in from elsewhere. */
	public static String getImportedPath() {
		return getPath("imported");
	}

	/** JPEG frames of the ring. */
	public static String getDataPath() {
		return getPath("data");
	}

	/** Files that live only while a save runs. */
	public static String getTempPath() {
		return getPath("temp");
	}

	/** A folder of the app's own external storage (internal if there is none), made if missing, ending in a separator. */
	private static String getPath(String name) {
		File base = appContext.getExternalFilesDir(null);
		if (base == null) {
			base = appContext.getFilesDir();
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
