package com.dalrivo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' loopback server, on the port that the build reserves and GameApi.ORIGIN names. Each
 * test sets the handler; requests keeps "path body" of every request.
 */
final class TestServer {
    interface Handler { void handle(HttpExchange exchange, String body) throws Exception; }

    static volatile Handler handler;
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    URI.create(GameApi.ORIGIN).getPort()), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestURI().getPath() + " " + body);
                // A handler that throws drops the connection unanswered.
                try { handler.handle(exchange, body); } catch (Exception error) { throw new IOException(error); }
                exchange.close();
            });
            server.setExecutor(Executors.newSingleThreadExecutor());
            server.start();
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    static void serve(Handler next) {
        requests.clear();
        handler = next;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Runs the main looper's posted work until done holds, for at most 15 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
