/*
 * Sends all HTTP traffic to one fixed origin. connect() builds uncached connections that do not
 * follow redirects and have short timeouts. request() attaches the stored guest cookie, sends a
 * JSON POST when given a body and a GET otherwise, and saves any renewed guest token. It then
 * throws HttpError on a non-2xx status or reads the JSON reply with a size cap. request() is
 * synchronized, so calls on one instance never overlap.
 */
package com.dalrivo.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class GameApi {
    /**
     * The system property dalrivo.origin points the app at another server, such as one on this
     * machine.
     */
    static final String ORIGIN = System.getProperty("dalrivo.origin", "https://arena.example");
    /**
     * The guest token under this cookie name is kept in preferences under the key "guest".
     */
    private static final String COOKIE = "__Host-pu_guest";
    private final SharedPreferences preferences;

    GameApi(Context context) {
        preferences = context.getSharedPreferences("arena-session", Context.MODE_PRIVATE);
    }

    synchronized JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = connect(path);
        try {
            String guest = preferences.getString("guest", "");
            // Only a well-formed 64-character hex token is sent; the empty default fails the
            // match, so no cookie is added.
            if (guest.matches("[a-f0-9]{64}"))
                connection.setRequestProperty("Cookie", COOKIE + "=" + guest);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            // Reading the status sends the request; Set-Cookie headers are handled before the
            // status check, so a token is stored even from an error response.
            int status = connection.getResponseCode();
            // Store a new guest token sent back by the server.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
                for (String header : entry.getValue()) {
                    if (!header.startsWith(COOKIE + "=")) continue;
                    // Example: "__Host-pu_guest=<64 hex>; Path=/" yields the text between '=' and
                    // the first semicolon.
                    String value = header.substring(COOKIE.length() + 1).split(";", 2)[0];
                    if (value.matches("[a-f0-9]{64}"))
                        preferences.edit().putString("guest", value).apply();
                }
            }
            // The status code carried by HttpError lets callers decide whether to retry.
            if (status < 200 || status >= 300) throw new HttpError(status);
            return readJson(connection, 100_000);
        } finally { connection.disconnect(); }
    }

    static HttpURLConnection connect(String path) throws IOException {
        // Paths must begin with exactly one slash and are appended to ORIGIN. Redirects are not
        // followed, so a 3xx reply shows up as an HttpError in request().
        if (!path.startsWith("/") || path.startsWith("//"))
            throw new IOException("Invalid DalriVo path");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + path).openConnection();
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(4500);
        return connection;
    }

    static JSONObject readJson(HttpURLConnection connection, int limit) throws Exception {
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) {
                // The limit counts bytes; with a limit of 8192, a chunk that would push the total
                // past 8192 throws before it is stored.
                if (output.size() + read > limit) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    static final class HttpError extends IOException {
        /**
         * The HTTP status of the failed response, always outside 200..299.
         */
        final int status;
        HttpError(int status) { super("DalriVo HTTP " + status); this.status = status; }
    }
}
