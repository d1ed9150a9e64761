package app.obrirel.utils;

public class StringUtils {
    /**
     * Converts string to int
     *
     * @return Int value of string
     */
    public static int stringToInt(String str) {
        // Returns 0 for null, blank or non-numeric input, so a result of 0 can also mean the parse
        // failed.
        int value = 0;
        try {
            value = Integer.parseInt(str);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return value;
    }

    /**
     * Converts string with delimiter e.g (7819,4644,12) to int array
     */
    public static int[] stringToIntArray(String str, String splitBy) {
        // splitBy is a regex. Bad pieces become 0, e.g. "7,x,3" gives {7,0,3}. A null str returns
        // null.
        int value[] = null;
        try {
            String dt[] = str.split(splitBy);
            value = new int[dt.length];
            for (int i = 0; i < dt.length; i++) {
                value[i]= stringToInt(dt[i]);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return value;
    }

}
