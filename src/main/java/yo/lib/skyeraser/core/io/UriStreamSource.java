/*
 * Opens the content at a Uri on each call through InputStreamHelper, turning a null stream into a
 * FileNotFoundException, so callers get a stream or an exception.
 */
package yo.lib.skyeraser.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriStreamSource implements StreamSource {
    private final Context context;
    private final Uri uri;

    public UriStreamSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = InputStreamHelper.openInputStream(context, uri);
        // Callers never receive null, and the message names the Uri that failed.
        if (stream == null) {
            throw new FileNotFoundException("Can't open " + uri);
        }
        return stream;
    }

    @Override
    public String toString() {
        return "UriStreamSource{" + uri + "}";
    }
}
