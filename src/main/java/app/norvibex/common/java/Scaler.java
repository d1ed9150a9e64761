/*
 * Declares a pair of Number conversions, onScale and onScaleBack.
 */
package app.norvibex.common.java;

public interface Scaler {
	Number onScale(Number value);
	Number onScaleBack(Number value);
}
