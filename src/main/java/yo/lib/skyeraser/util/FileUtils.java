/*
 * Static file helpers that create a temp file in the cache's camera subdirectory, delete a file
 * tree, and read a whole stream into a byte array.
 */
package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.Log2;

public final class FileUtils {
    /**
     * The camera directory is created on demand; if createTempFile throws, the exception is logged
     * and null is returned.
     */
    public static File createCacheFile(Context context, String prefix, String suffix) {
        File file = new File(context.getCacheDir(), "camera");
        if (!file.exists()) {
            file.mkdirs();
        }
        File cacheFile = null;
        try {
            cacheFile = File.createTempFile(prefix, suffix, file);
        } catch (IOException e) {
            Log2.logException(e);
        }
        return cacheFile;
    }

    /**
     * Contents are deleted depth-first before the file itself, and the return value reflects only
     * that final delete.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i].isDirectory()) {
                        deleteRecursively(listFiles[i]);
                    } else {
                        listFiles[i].delete();
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Reads until read returns -1, in 1024-byte chunks, and leaves the stream open.
     */
    public static byte[] readStreamBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        while (true) {
            count = stream.read(buf);
            if (-1 == count) {
                break;
            }
            os.write(buf, 0, count);
        }
        return os.toByteArray();
    }
}
