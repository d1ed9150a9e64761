/*
 * Formats doubles as US-locale fixed-point strings, either with a given number of decimals or with
 * a count picked from the value's magnitude.
 */
package app.norvibex.common.java;

import java.util.Locale;

public class Format {

	public static String format(double x, int digits) {
		if (digits<0) {
			return format(x);
		}
		String fm = "%1." + digits + "f";
		return String.format(Locale.US, fm, x).trim();
	}

	public static String format(double x) {
		// For example 0.0123: log10 is about -1.9, which rounds to -2, giving 4 decimals.
		int digits = 2 - (int) Math.round(Math.log10(Math.abs(x)));
		if (Math.log10(Math.abs(x)) > 1.5) {
			digits = 0;
		}
		String fm = "%1." + digits + "f";
		return String.format(Locale.US, fm, x);
	}

	public static String format4(double x) {
		return String.format(Locale.US, "%1.4f", x);
	}

	public static String format2(double x) {
		return String.format(Locale.US, "%1.2f", x);
	}

}
