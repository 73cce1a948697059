// Stand-in for the engine's string helpers.
package rs.lib.util;

public class StringUtil {
    /** Null-safe; two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
