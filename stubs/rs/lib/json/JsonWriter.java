// Stand-in for the engine's JSON file writer: start() writes the whole tree to the file.
package rs.lib.json;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import rs.lib.Log2;

public class JsonWriter {
    private final String myPath;
    private final JSONObject myJson;

    public JsonWriter(String path, JSONObject json) {
        myPath = path;
        myJson = json;
    }

    /** Writes to a temporary file first, so a failed write leaves the old file in place. */
    public void start() {
        File file = new File(myPath);
        File temp = new File(myPath + ".tmp");
        try {
            JsonUtils.saveToFile(temp, myJson);
            if (!temp.renameTo(file)) throw new IOException("rename failed, " + file);
        } catch (IOException e) {
            Log2.logException(e);
        }
    }
}
