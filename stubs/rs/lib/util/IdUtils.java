// Stand-in for the engine's id helpers.
package rs.lib.util;

public class IdUtils {
    /** A short id made of the time in base 36. */
    public static String fromTime(long time) {
        return Long.toString(time, 36);
    }
}
