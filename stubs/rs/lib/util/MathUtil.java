// Stand-in for the engine's math helpers.
package rs.lib.util;

public class MathUtil {
    /** The power of two at or below v, at least 1: 3 gives 2, 0 gives 1. */
    public static int toSampleSize(int v) {
        return v <= 1 ? 1 : Integer.highestOneBit(v);
    }
}
