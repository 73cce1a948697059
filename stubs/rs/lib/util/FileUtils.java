// Stand-in for the engine's file helpers.
package rs.lib.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /** The parent directory of the path, without a trailing separator; null if it has none. */
    public static String getDirectory(String path) {
        return new File(path).getParent();
    }

    /** A MIME type "image/...". */
    public static boolean isImageType(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** A URI whose path ends with an image file extension. */
    public static boolean isImageUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)");
    }

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
