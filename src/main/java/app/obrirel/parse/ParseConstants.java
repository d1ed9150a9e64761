/*
 * Holds the application id and client key strings for the Parse service as constants.
 */
package app.obrirel.parse;

public class ParseConstants {

	// Parse api Keys
	public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

}
