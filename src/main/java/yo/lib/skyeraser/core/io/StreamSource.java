package yo.lib.skyeraser.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a fresh stream on the same data each time, for readers that must read it more than once.
 */
public interface StreamSource {
    InputStream openStream() throws IOException;
}
