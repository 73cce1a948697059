/*
 * Closes any Closeable, doing nothing for null and ignoring an IOException from close.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
