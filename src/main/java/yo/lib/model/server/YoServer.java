/*
 * Builds weather server URLs from a configured base address and fetches JSON answers over HTTP.
 * geti rereads the address from preferences on every call and replaces the shared instance when it
 * has changed, so an instance kept across a settings change points at the old server. loadJson
 * makes one blocking GET, which is why WeatherLoadTask calls it on a worker thread.
 */
package yo.lib.model.server;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Platform;
import rs.lib.json.JsonUtils;

/**
 * The weather server. Its address is a setting: the default SharedPreferences value PREF_SERVER_URL
 * (e.g. "http://host:port"). Requests go to the script url as
 * "?request=current|forecast|location&location=ID".
 */
public class YoServer {
    public static final String PREF_SERVER_URL = "serverUrl";
    private static YoServer ourInstance;

    public final String locationServerUrl;
    private final String myServerUrl;

    private YoServer(String serverUrl) {
        myServerUrl = serverUrl;
        locationServerUrl = getServerScriptUrl();
    }

    /** Null while no server address is set. */
    public static synchronized YoServer geti() {
        Context context = Platform.getInstance().getContext();
        // Without a context no preferences can be read, so geti returns null as if no address were
        // set.
        String url = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_URL, null);
        if (url == null) return null;
        // An unchanged address keeps the same object; a changed one yields a new instance on the
        // next call.
        if (ourInstance == null || !url.equals(ourInstance.myServerUrl)) ourInstance = new YoServer(url);
        return ourInstance;
    }

    public String getServerUrl() {
        return myServerUrl;
    }

    public String getServerScriptUrl() {
        return myServerUrl + "/script";
    }

    public String getServerName() {
        return Uri.parse(myServerUrl).getHost();
    }

    public String createRequestUrl(String requestId, String locationId, Map<String, String> params) {
        // The request id goes in unencoded; e.g. ("forecast", "a b", {station=X}) gives
        // ".../script?request=forecast&location=a+b&station=X".
        StringBuilder url = new StringBuilder(getServerScriptUrl()).append("?request=").append(requestId)
                .append("&location=").append(encode(locationId));
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are left out, so WeatherLoadTask's provider and station vanish from
                // the URL when unset.
                if (e.getValue() != null) url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return url.toString();
    }

    /**
     * GETs the url and parses the answer; the answer's HTTP headers are added under "httpHeaders".
     * A status other than 200 throws.
     */
    public static JSONObject loadJson(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status but 200, such as 204 or 304, throws before the body is read.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ", url=" + url);
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                json = JsonUtils.readFromStream(in);
            }
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which JSONObject
                // cannot take; for a repeated header only its first value is kept.
                if (e.getKey() != null) headers.put(e.getKey(), e.getValue().get(0));
            }
            // A "httpHeaders" field sent by the server itself is overwritten.
            json.put("httpHeaders", headers);
            return json;
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            // String.valueOf turns a null into the text "null", so a null location id is sent as
            // location=null.
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
