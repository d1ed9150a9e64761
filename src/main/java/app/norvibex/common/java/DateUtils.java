package app.norvibex.common.java;

/** Texts of today's date. */
public class DateUtils {

	/** Now in the local zone, in the given format, e.g. "dd MMM yy" gives "05 Mar 24". */
	public static String getSimpleDate(String format) {
		return TimeUtil.formatTime(System.currentTimeMillis(), format);
	}
}
