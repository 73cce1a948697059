// Stand-in for the engine's file helpers.
package rs.lib.util;

import java.io.File;

public class FileUtils {
    /** The parent directory of the path, without a trailing separator; null if it has none. */
    public static String getDirectory(String path) {
        return new File(path).getParent();
    }
}
