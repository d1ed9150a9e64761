package app.norvibex.common.java;

public class StringUtil {

	/**
	 * The values times scale with the given digits after the dot, joined by sep: {15000, 30000}
	 * with " - ", 0.001 and 1 gives "15.0 - 30.0".
	 */
	public static String toString(int[] values, String sep, double scale, int digits) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(sep);
			}
			buf.append(Format.format(values[i] * scale, digits));
		}
		return buf.toString();
	}
}
