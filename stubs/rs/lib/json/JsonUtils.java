// Stand-in for the engine's org.json helpers. Streams passed in are never closed here.
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static void saveToFile(File file, JSONObject o) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(stringify(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void writeToStream(OutputStream os, JSONObject o) {
        try {
            os.write(stringify(o).getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject readFromStream(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    public static JSONObject readFromFile(File file) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(file)) {
            return readFromStream(in);
        }
    }

    public static String stringify(JSONObject o) {
        return o.toString();
    }

    /** A null value is skipped. */
    public static void putString(JSONObject o, String key, String value) {
        if (value == null) return;
        put(o, key, value);
    }

    public static void putBoolean(JSONObject o, String key, boolean value) {
        put(o, key, value);
    }

    public static void putDouble(JSONObject o, String key, double value) {
        put(o, key, value);
    }

    public static void putInt(JSONObject o, String key, int value) {
        put(o, key, value);
    }

    /** The child object under key, created when missing. */
    public static JSONObject ensureObject(JSONObject o, String key) {
        JSONObject child = o.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(o, key, child);
        }
        return child;
    }

    /** Null when o is null or the key is absent. */
    public static String getString(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return null;
        return o.optString(key);
    }

    public static boolean getBoolean(JSONObject o, String key, boolean def) {
        return o == null ? def : o.optBoolean(key, def);
    }

    public static int getInt(JSONObject o, String key, int def) {
        return o == null ? def : o.optInt(key, def);
    }

    /** Null when o is null or the key holds no object. */
    public static JSONObject getObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    /** NaN when o is null or the key is absent or not a number. */
    public static float getFloat(JSONObject o, String key) {
        return o == null ? Float.NaN : (float) o.optDouble(key, Double.NaN);
    }

    public static float getFloatValue(JSONObject o, String key) {
        return getFloat(o, key);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
