// Stand-in for the app's weather server: answers location-info and weather requests from JSON files in a folder.
package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /script?request=location|current|forecast&location=ID answers the file
 * FOLDER/ID/REQUEST.json; weather answers get "serverTime" (GMT) put in front. An unknown location or
 * request gets 404 with {"error": {"id", "message"}}. GET /script?request=search&query=NAME answers
 * {"locations": [...]}, the "location" nodes of every FOLDER/ID/location.json whose name holds NAME
 * (any case). Start: main(folder, port) on the loopback address.
 */
public class WeatherServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Weather server: http://127.0.0.1:" + server.getAddress().getPort() + ", folder " + args[0]);
    }

    /** Port 0 picks a free port. */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/script", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String request = query.get("request");
        String id = query.get("location");
        if ("search".equals(request)) {
            send(exchange, 200, search(folder, String.valueOf(query.get("query")).toLowerCase()));
            return;
        }
        File file = null;
        if (id != null && id.matches("[A-Za-z0-9_.:-]+") && !id.contains("..")
                && ("location".equals(request) || "current".equals(request) || "forecast".equals(request))) {
            file = new File(new File(folder, id), request + ".json");
        }
        if (file == null || !file.isFile()) {
            send(exchange, 404, "{\"error\":{\"id\":\"unknown\",\"message\":\"no " + request + " for location " + id + "\"}}");
            return;
        }
        String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if (!"location".equals(request)) {
            body = "{\"serverTime\":\"" + TIME.format(Instant.now()) + "\"," + body.substring(1);
        }
        send(exchange, 200, body);
    }

    private static String search(File folder, String name) throws IOException {
        JSONArray found = new JSONArray();
        File[] dirs = folder.listFiles();
        if (dirs != null) Arrays.sort(dirs);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File file = new File(dir, "location.json");
            if (!file.isFile()) continue;
            try {
                JSONObject location = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("location");
                if (location.optString("name").toLowerCase().contains(name)) found.put(location);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return "{\"locations\":" + found + "}";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return result;
    }
}
