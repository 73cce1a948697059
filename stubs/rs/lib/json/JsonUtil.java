// Stand-in for the engine's null-safe org.json helpers with "a/b" node paths.
package rs.lib.json;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static JSONObject readFile(File file) throws IOException, JSONException {
        return JsonUtils.readFromFile(file);
    }

    /** The object at the "/"-separated path, null when o is null or a step is missing. */
    public static JSONObject getNode(JSONObject o, String path) {
        return resolveNode(o, path, false);
    }

    /** Like getNode; with create, missing steps are added as empty objects. */
    public static JSONObject resolveNode(JSONObject o, String path, boolean create) {
        for (String key : path.split("/")) {
            o = (JSONObject) getChild(o, key, create);
        }
        return o;
    }

    public static Object getArrayItem(JSONArray a, int i) {
        return a.opt(i);
    }

    public static JSONArray getArray(JSONObject o, String key, boolean create) {
        if (o == null) return null;
        JSONArray array = o.optJSONArray(key);
        if (array == null && create) {
            array = new JSONArray();
            put(o, key, array);
        }
        return array;
    }

    /** The value as a string, null when o is null or the key is absent. */
    public static String getAttribute(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return null;
        return o.optString(key);
    }

    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The child under key; with create, a missing child is added as an empty object. */
    public static Object getChild(JSONObject o, String key, boolean create) {
        if (o == null) return null;
        Object child = o.opt(key);
        if (child == null && create) {
            child = new JSONObject();
            put(o, key, child);
        }
        return child;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
