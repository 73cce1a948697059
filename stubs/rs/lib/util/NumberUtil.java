// Stand-in for the engine's number helpers.
package rs.lib.util;

public class NumberUtil {
    /** At least two digits, e.g. "07". */
    public static String zeroPad(int n) {
        return n >= 0 && n < 10 ? "0" + n : Integer.toString(n);
    }
}
