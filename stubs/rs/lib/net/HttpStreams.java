// Stand-in for the engine's HTTP stream opener: a plain URL connection.
package rs.lib.net;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpStreams {
    /** A failure to open is reported as FileNotFoundException, with the cause attached. */
    public static InputStream openStream(Uri uri) throws FileNotFoundException {
        try {
            return new URL(uri.toString()).openConnection().getInputStream();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            FileNotFoundException notFound = new FileNotFoundException(uri + ": " + e);
            notFound.initCause(e);
            throw notFound;
        }
    }
}
