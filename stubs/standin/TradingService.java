/*
 * Stand-in for the trading service at ApiClient.ORIGIN, which commands an exchange and is not
 * rebuilt here. It serves the endpoints that the app calls, over HTTPS on this machine's port 443,
 * for the one account it is started with: login sets a session cookie and a CSRF grant that expire
 * in eight hours; every other call needs a live cookie (401), and every write the session's current
 * grant in X-CSRF-Token (403). Push devices are kept by id; classification approval is this
 * stand-in's own setting. The JVM resolves the service's host name here through its hosts file and
 * serves and trusts the certificate that the build makes (see pom.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class TradingService implements AutoCloseable {
    private static final String COOKIE = "__Host-futurvest_session";
    private static final long LIFETIME_SECONDS = 8 * 60 * 60;

    private final String username;
    private final String password;
    private final boolean classificationApproved;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public TradingService(String username, String password, boolean classificationApproved)
            throws Exception {
        this.username = username;
        this.password = password;
        this.classificationApproved = classificationApproved;
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The token registered for a device, or null. */
    public synchronized String token(String deviceId) {
        return devices.get(deviceId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = route(exchange).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"malformed request\"}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private JSONObject route(HttpExchange exchange)
            throws IOException, JSONException, Refusal {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JSONObject body = exchange.getRequestMethod().equals("POST") ? new JSONObject(new String(
                exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (call.equals("POST /auth/login"))
            return login(exchange, body);
        String cookie = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Session session = sessions.get(cookie);
        if (session == null || session.expiresAt <= now())
            throw new Refusal(401, "not signed in");
        if (body != null && !session.grant.equals(
                exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
            throw new Refusal(403, "CSRF token missing or stale");
        switch (call) {
            case "POST /auth/logout":
                sessions.remove(cookie);
                return new JSONObject().put("authenticated", false);
            case "GET /auth/session":
                return grant(session);
            case "POST /v1/push/devices":
                return device(body);
            default:
                throw new Refusal(404, "no such endpoint");
        }
    }

    private JSONObject login(HttpExchange exchange, JSONObject body)
            throws JSONException, Refusal {
        if (!username.equals(body.getString("username"))
                || !password.equals(body.getString("password")))
            throw new Refusal(401, "wrong username or password");
        String cookie = hex();
        Session session = new Session();
        sessions.put(cookie, session);
        exchange.getResponseHeaders().add("Set-Cookie",
                COOKIE + "=" + cookie + "; Path=/; Secure; HttpOnly");
        return grant(session);
    }

    /** Gives the session a new grant and expiry. */
    private JSONObject grant(Session session) throws JSONException {
        session.grant = hex();
        session.expiresAt = now() + LIFETIME_SECONDS;
        return new JSONObject().put("authenticated", true)
                .put("csrf_token", session.grant).put("expires_at", session.expiresAt);
    }

    private JSONObject device(JSONObject body) throws JSONException, Refusal {
        String id = body.getString("device_id");
        switch (body.getString("action")) {
            case "REGISTER":
                devices.put(id, body.getString("token"));
                return new JSONObject().put("registered", true)
                        .put("classification_approved", classificationApproved);
            case "REMOVE":
                devices.remove(id);
                return new JSONObject().put("registered", false);
            default:
                throw new Refusal(400, "unknown action");
        }
    }

    private static String cookie(String header) {
        if (header != null)
            for (String pair : header.split(";\\s*"))
                if (pair.startsWith(COOKIE + "="))
                    return pair.substring(COOKIE.length() + 1);
        return null;
    }

    private String hex() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static final class Session {
        String grant;
        long expiresAt;
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
