/*
 * Stand-in for the game server, which can't be had here: a plain loopback server that answers the
 * calls the app makes, computing each answer from what it is sent. It is not the real server.
 *
 *   java stubs/GameServer.java APK VERSION_CODE VERSION_NAME
 *
 * Prints its origin (http://127.0.0.1:PORT) on the first line, then logs each request to stderr.
 * Battle sessions count a rep when a frame's hips come down to knee height and a later frame stands
 * straight again. The release metadata announces APK under the given version, with its size and
 * SHA-256, and both download paths serve its bytes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private static final String COOKIE = "__Host-pu_guest";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final Set<String> batches = new HashSet<>();
        boolean down;
        int reps;
    }

    public static void main(String[] args) throws Exception {
        byte[] apk = Files.readAllBytes(Path.of(args[0]));
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        String artifact = "{\"sha256\": \"" + digest + "\", \"bytes\": " + apk.length + "}";
        String metadata = "{\"versionCode\": " + Long.parseLong(args[1]) + ", \"versionName\": \""
                + args[2] + "\", \"arm64\": " + artifact + ", \"universal\": " + artifact + "}";
        Set<String> archives = Set.of("/downloads/DalriVo-" + args[2] + "-arm64.apk",
                "/downloads/DalriVo-" + args[2] + ".apk");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status;
            try {
                String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                if (!cookies.matches("(.*; *)?" + COOKIE + "=[a-f0-9]{64}(;.*)?"))
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token() + "; Path=/");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/downloads/android-latest.json")) status = send(exchange, 200, metadata);
                else if (archives.contains(path)) status = send(exchange, 200, apk);
                else if (path.startsWith("/api/sessions")) status = battle(exchange, path, body);
                else status = send(exchange, 404, "{}");
            } catch (RuntimeException malformed) {
                status = send(exchange, 400, "{}");
            }
            System.err.println(exchange.getRequestMethod() + " " + path + " " + status);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static int battle(HttpExchange exchange, String path, String body) throws IOException {
        Map<?, ?> request = (Map<?, ?>) new Json(body).read();
        if (path.equals("/api/sessions")) {
            if (!(request.get("calibration") instanceof List)) throw new IllegalArgumentException();
            String id = token();
            sessions.put(id, new Session());
            return send(exchange, 200, "{\"id\": \"" + id + "\"}");
        }
        String[] parts = path.split("/");
        Session session = parts.length == 5 ? sessions.get(parts[3]) : null;
        if (session == null) return send(exchange, 404, "{}");
        synchronized (session) {
            if (parts[4].equals("finish"))
                return send(exchange, 200, "{\"reps\": " + session.reps + ", \"xp\": "
                        + session.reps * 10 + ", \"saved\": true}");
            if (!parts[4].equals("frames")) return send(exchange, 404, "{}");
            if (!(request.get("seq") instanceof Double) || !(request.get("batchId") instanceof String batch)
                    || !(request.get("frames") instanceof List<?> frames))
                throw new IllegalArgumentException("Malformed batch");
            if (session.batches.add(batch))
                for (Object frame : frames) count(session, (List<?>) ((Map<?, ?>) frame).get("joints"));
            return send(exchange, 200, "{\"reps\": " + session.reps + "}");
        }
    }

    /** Hip, knee and ankle of the first side that has all three; y grows downward. */
    private static void count(Session session, List<?> joints) {
        for (int side = 0; side < 8; side += 4) {
            if (joints.get(side + 1) == null || joints.get(side + 2) == null || joints.get(side + 3) == null)
                continue;
            double hip = y(joints.get(side + 1)), knee = y(joints.get(side + 2)), shin = y(joints.get(side + 3)) - knee;
            if (hip >= knee - 0.2 * shin) session.down = true;
            else if (session.down && hip <= knee - 0.8 * shin) {
                session.down = false;
                session.reps++;
            }
            return;
        }
    }

    private static double y(Object joint) { return (Double) ((List<?>) joint).get(1); }

    private static String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static int send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        return send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        return status;
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles, null null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object read() {
            Object value = value();
            space();
            if (at != text.length()) throw new IllegalArgumentException("Trailing text");
            return value;
        }

        private Object value() {
            space();
            char first = text.charAt(at);
            if (first == '{' || first == '[') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                char end = first == '{' ? '}' : ']';
                space();
                if (text.charAt(at) == end) at++;
                else do {
                    if (first == '{') {
                        space();
                        String key = string();
                        space();
                        if (text.charAt(at++) != ':') throw new IllegalArgumentException("Expected :");
                        object.put(key, value());
                    } else array.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != end) throw new IllegalArgumentException("Expected " + end);
                return first == '{' ? object : array;
            }
            if (first == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            if (text.charAt(at++) != '"') throw new IllegalArgumentException("Expected string");
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"';) {
                if (c != '\\') { out.append(c); continue; }
                char escaped = text.charAt(at++);
                if (escaped == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else out.append(switch (escaped) {
                    case 'b' -> '\b'; case 'f' -> '\f'; case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t';
                    default -> escaped;
                });
            }
            return out.toString();
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
