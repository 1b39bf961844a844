/*
 * Checks GameApi.request against TestServer: a guest token from Set-Cookie is kept even from an
 * error reply and sent back as Cookie, while an oversized body and paths that are not plain
 * absolute paths fail.
 */
package com.dalrivo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameApiTest {
    /**
     * 64 lowercase hex characters, a token form that request stores.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);
    private final List<String> cookies = new CopyOnWriteArrayList<>();

    private void serve(int status, String setCookie, String body) {
        TestServer.serve((exchange, request) -> {
            // Records each request's Cookie header, as "null" when none was sent.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            if (setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            TestServer.reply(exchange, status, body);
        });
    }

    @Test public void guestTokenIsStoredAndSentBack() throws Exception {
        GameApi api = new GameApi(RuntimeEnvironment.getApplication());
        // The 403 throws HttpError, yet its guest token is still stored.
        serve(403, "__Host-pu_guest=" + TOKEN + "; Path=/", "{}");
        GameApi.HttpError error = assertThrows(GameApi.HttpError.class, () -> api.request("/api/me", null));
        assertEquals(403, error.status);
        // This non-hex token is not stored, so both later requests still send TOKEN.
        serve(200, "__Host-pu_guest=NOT-HEX; Path=/", "{\"ok\": true}");
        assertTrue(api.request("/api/me", new JSONObject()).getBoolean("ok"));
        api.request("/api/me", null);
        assertEquals(List.of("null", "__Host-pu_guest=" + TOKEN, "__Host-pu_guest=" + TOKEN), cookies);
    }

    @Test public void oversizedBodiesAndBadPathsFail() throws Exception {
        GameApi api = new GameApi(RuntimeEnvironment.getApplication());
        // A body of about 100,000 characters, more than request will read.
        serve(200, null, "{\"pad\": \"" + "x".repeat(100_000) + "\"}");
        assertEquals("Response too large", assertThrows(IOException.class, () -> api.request("/big", null)).getMessage());
        // A protocol-relative path naming another host, a path with no leading slash and an empty
        // path each fail before any request is sent, as the single recorded cookie shows.
        for (String path : new String[]{"//evil.example/x", "api", ""})
            assertThrows(IOException.class, () -> api.request(path, null));
        assertEquals(List.of("null"), cookies);
    }
}
