// Stand-in for the engine's object helpers.
package rs.lib.util;

import java.util.Objects;

public class ObjectUtils {
    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
