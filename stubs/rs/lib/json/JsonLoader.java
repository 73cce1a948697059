// Stand-in for the engine's JSON loader: reads a JSON file from the app's assets.
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LibContext;

public class JsonLoader {
    /** path is relative to the assets folder, e.g. "weather/forecast.js". */
    public static JSONObject load(String path) throws IOException, JSONException {
        InputStream in = LibContext.getInstance().getContext().getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
