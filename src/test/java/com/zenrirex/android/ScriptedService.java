/*
 * A test server at the service's address that answers every call with the reply it was last given,
 * for the replies that the service stand-in never gives.
 */
package com.zenrirex.android;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class ScriptedService implements AutoCloseable {
    /**
     * 64 lowercase hex characters, the same length as the 32-byte values that TradingService
     * formats as hex.
     */
    static final String HEX = "0123456789abcdef".repeat(4);
    private final HttpsServer server;
    /**
     * The fields are volatile because reply runs on the test thread while the server's handler
     * thread reads them.
     */
    private volatile int status;
    private volatile String type, body;
    private volatile String[] cookies;

    ScriptedService() throws Exception {
        // Binds loopback port 443, the port TradingService also uses, so only one of the two can
        // be running at a time.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // reply must run before the first request arrives, because until then cookies, type
            // and body are null.
            for (String cookie : cookies)
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            exchange.getResponseHeaders().set("Content-Type", type);
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // An empty body gives a length of 0, and HttpServer treats 0 as a chunked response of
            // any length rather than as no body.
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
    }

    /**
     * Each call replaces the previous reply for every later request, and returning this lets a
     * test chain the call after construction.
     */
    ScriptedService reply(int status, String type, String body, String... cookies) {
        this.status = status;
        this.type = type;
        this.body = body;
        this.cookies = cookies;
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress to
        // finish.
        server.stop(0);
    }

    /** Gives the client a well-formed session that the server never issued. */
    static ApiClient signedIn() throws Exception {
        ApiClient api = new ApiClient();
        // expires is in seconds since the epoch, the same scale as TradingService.now(), so here
        // it is one hour ahead.
        api.importSession(new JSONObject().put("cookie", HEX).put("csrf", HEX)
                .put("expires", System.currentTimeMillis() / 1000L + 3600));
        return api;
    }
}
