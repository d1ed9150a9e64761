/*
 * Converts loosely typed numeric values (boxed numbers, numeric strings, and double or float
 * arrays) into doubles, copies them, and checks them against bounds. getDoubleValues turns any
 * input into a fresh double array. Non-array values collapse to one element through
 * getDoubleValue, which averages arrays and reads scalars. inRange and greaterThan then test that
 * array element by element.
 */
package app.norvibex.common.java;

public class NumberUtil {

	/**
	 * Returns a new copy of supported arrays and boxed values, or null for null or any other type;
	 * String array elements are shared, not copied.
	 */
	public static Object cloneObject(Object o) {
		Object result = null;
		if (o != null) {
			if (o instanceof double[]) {
				double[] newDValue = new double[((double[]) o).length];
				result = newDValue;
				System.arraycopy(o, 0, result, 0, newDValue.length);
			} else if (o instanceof long[]) {
				long[] newLValue = new long[((long[]) o).length];
				result = newLValue;
				System.arraycopy(o, 0, result, 0, newLValue.length);
			} else if (o instanceof float[]) {
				float[] newFValue = new float[((float[]) o).length];
				result = newFValue;
				System.arraycopy(o, 0, result, 0, newFValue.length);
			} else if (o instanceof int[]) {
				int[] newIValue = new int[((int[]) o).length];
				result = newIValue;
				System.arraycopy(o, 0, result, 0, newIValue.length);
			} else if (o instanceof String[]) {
				String[] newSValue = new String[((String[]) o).length];
				result = newSValue;
				System.arraycopy(o, 0, result, 0, newSValue.length);
			} else if (o instanceof Double) {
				result = ((Double) o).doubleValue();
			} else if (o instanceof Long) {
				result = ((Long) o).longValue();
			} else if (o instanceof Float) {
				result = ((Float) o).floatValue();
			} else if (o instanceof Integer) {
				result = ((Integer) o).intValue();
			} else if (o instanceof String) {
				result = new String((String) o);
			}
		}
		return result;
	}

	public static boolean inRange(Object value, double min, double max) {
		// A null value becomes a one-element array holding 0, so it counts as in range only when 0
		// lies between min and max.
		double[] v = getDoubleValues(value, true);
		if (v!=null) {
			for (int i = 0; i < v.length; i++) {
				if (v[i]>max||v[i]<min) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * True if at least one element exceeds min; an empty array yields false.
	 */
	public static boolean greaterThan(Object value, double min) {
		double[] v = getDoubleValues(value, true);
		if (v!=null) {
			for (int i = 0; i < v.length; i++) {
				if (v[i]>min) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Null or empty input returns 0, not negative infinity.
	 */
	public static double max(double[] value) {
		double result = 0;
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				result = i == 0 ? value[0] : Math.max(result,value[i]);
			}
		}
		return result;
	}

	public static double average(double[] value) {
		double result = 0;
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				result += value[i];
			}
			// An empty array divides 0 by 0 here and returns NaN.
			result /= value.length;
		}
		return result;
	}

	public static float average(float[] value) {
		float result = 0;
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				result += value[i];
			}
			result /= value.length;
		}
		return result;
	}

	public static double getDoubleValue(Object value) {
		double result = 0;
		if (value instanceof double[]) {
			result = average((double[]) value);

		} else if (value instanceof float[]) {
			result = average((float[]) value);
		} else if (value instanceof Double) {
			result = (Double) value;
		} else if (value instanceof Long) {
			result = (Long) value;
		} else if (value instanceof Float) {
			result = (Float) value;
		} else if (value instanceof Integer) {
			result = (Integer) value;
		} else if (value instanceof String) {
			try {
				// Unparseable strings quietly become 0; a null reference never reaches here
				// because instanceof is false for null.
				result = Double.valueOf((String) value);
			} catch (NumberFormatException ex) {
				result = 0;
			}
		}
		return result;
	}

	public static double[] getDoubleValues(Object value, boolean doDuplicate) {
		double[] result;
		if (value instanceof double[]) {
			result = new double[((double[]) value).length];
			System.arraycopy(value, 0, result, 0, result.length);

		} else if (value instanceof float[]) {
			result = new double[((float[]) value).length];
			int i = 0;
			for (float f : (float[]) value) {
				result[i++] = f;
			}
		} else if (doDuplicate) {
			result = new double[1];
			result[0] = getDoubleValue(value);
		} else {
			result = null;
		}
		return result;
	}

}
