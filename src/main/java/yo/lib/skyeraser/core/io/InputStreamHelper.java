/*
 * Opens a stream for a URI according to its scheme. http and https go through HttpStreams and
 * content goes through the ContentResolver. file, yowindow or a missing scheme are read as a local
 * file from the URI's path. Any other scheme is logged and yields null, so callers must check the
 * result.
 */
package yo.lib.skyeraser.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.net.HttpStreams;

import yo.lib.skyeraser.util.Logger;

public class InputStreamHelper {



    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = null;
        if (uri.getScheme() == null) {
            Logger.debug("InputStreamHelper", "getInputStream: uri scheme null!!!");
            // A URI with no scheme, such as /sdcard/a.jpg, is opened as a plain file path.
            inputStream = new FileInputStream(uri.getPath());
        } else {
            switch (uri.getScheme()) {
                case "http":
                case "https":
                    inputStream = HttpStreams.openStream(uri);
                    break;
                case "file":
                    inputStream = new FileInputStream(uri.getPath());
                    break;
                case "content":
                    inputStream = context.getContentResolver().openInputStream(uri);
                    break;
                case "yowindow":
                    // Handled like file: only the path part of the URI is opened.
                    inputStream = new FileInputStream(uri.getPath());
                    break;

                default:
                    Logger.debug("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
                    break;
            }
        }
        return inputStream;
    }
}
