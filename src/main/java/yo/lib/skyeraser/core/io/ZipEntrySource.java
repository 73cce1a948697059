/*
 * Reads one entry of a ZipFile, opening a new stream on it for each call; the zip file must stay
 * open for as long as streams are wanted.
 */
package yo.lib.skyeraser.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntrySource implements StreamSource {
    private final ZipEntry entry;
    private final ZipFile zipFile;

    public ZipEntrySource(ZipEntry entry, ZipFile zipFile) {
        this.entry = entry;
        this.zipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return zipFile.getInputStream(entry);
    }

    @Override
    public String toString() {
        return "ZipEntrySource{" + zipFile.getName() + "!" + entry.getName() + "}";
    }
}
