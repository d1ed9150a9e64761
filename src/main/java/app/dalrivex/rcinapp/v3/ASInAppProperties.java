package app.dalrivex.rcinapp.v3;

/**
 * Holds the Base64 key in one static field, which is not final, so it can be reassigned at
 * runtime.
 */
public class ASInAppProperties {
	//TODO:change value here
	public static String BASE_64_KEY = "*****";
}
