package app.norvibex.common.java;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time texts. A long is a moment, shown in the local zone unless the name says UTC; an int is a
 * span of milliseconds, shown in UTC so that no zone offset is added to it (5000 as "m:ss" is
 * "0:05").
 */
public class TimeUtil {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static String format(long time, String format, TimeZone zone) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setTimeZone(zone);
		return df.format(new Date(time));
	}

	/** A moment in the local zone, e.g. "dd-MM-yyyy HH:mm:ss". */
	public static String formatTime(long time, String format) {
		return format(time, format, TimeZone.getDefault());
	}

	/** A moment as "yyyy-MM-dd HH:mm:ss" in the local zone. */
	public static String formatTime(long time) {
		return formatTime(time, "yyyy-MM-dd HH:mm:ss");
	}

	/** A span of milliseconds, e.g. "m:ss". */
	public static String formatTime(int span, String format) {
		return format(span, format, UTC);
	}

	public static String formatTimeUTC(long time, String format) {
		return format(time, format, UTC);
	}

	/** The moment a UTC text in the given format stands for, or -1 if it does not match. */
	public static long parseTimeUTC(String text, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setTimeZone(UTC);
		try {
			return df.parse(text).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** A span of milliseconds as "m:ss", e.g. 65000 gives "1:05". */
	public static String getZoneTime(int span) {
		return formatTime(span, "m:ss");
	}

	public static String getZoneTime(long span) {
		return format(span, "m:ss", UTC);
	}

	/** A moment as local date and time with the given number of digits (0-3) of the second. */
	public static String formatMilli(long time, int digits) {
		return formatTime(time, "yyyy-MM-dd HH:mm:ss") + fraction(time, digits);
	}

	/** A moment as local time of day with milliseconds, e.g. "12:34:56.789". */
	public static String formatMilliTime(long time) {
		return formatMilliTime(time, 3);
	}

	/** A moment as local time of day with the given number of digits (0-3) of the second. */
	public static String formatMilliTime(long time, int digits) {
		return formatTime(time, "HH:mm:ss") + fraction(time, digits);
	}

	private static String fraction(long time, int digits) {
		if (digits <= 0) {
			return "";
		}
		return "." + String.format(Locale.US, "%03d", time % 1000).substring(0, Math.min(digits, 3));
	}
}
