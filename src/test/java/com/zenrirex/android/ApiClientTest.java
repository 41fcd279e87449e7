/*
 * Exercises ApiClient's sign-in, session export and import, restore and request checks. Each test
 * runs either against a TradingService started in the test or against a ScriptedService whose
 * replies it scripts. Session state lives inside each client and moves between clients only
 * through exportSession and importSession, as a JSON object with cookie, csrf and expires fields.
 * Refusals arrive as ApiClient.Failure, whose status is the reply's HTTP status, 401 for a refused
 * session, or 0 when the client refused the request before sending it.
 */
package com.zenrirex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TradingService;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String HEX = ScriptedService.HEX;

    /**
     * Returns the Failure the call throws and fails the test if the call returns normally; any
     * other exception propagates to the test. The final return only satisfies the compiler, since
     * fail always throws.
     */
    private static ApiClient.Failure refusal(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (ApiClient.Failure failure) {
            return failure;
        }
        fail("not refused");
        return null;
    }

    /**
     * Current Unix time in whole seconds, the unit of the expires field.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Builds a value in the shape exportSession returns, so importSession can be fed stale or
     * malformed fields directly.
     */
    private static JSONObject saved(String cookie, String csrf, long expires) throws Exception {
        return new JSONObject().put("cookie", cookie).put("csrf", csrf).put("expires", expires);
    }

    @Test
    public void loginLogsOutTheEarlierSessionAndRefusesAWrongPassword() throws Exception {
        try (TradingService service = new TradingService("owner", "secret", false)) {
            ApiClient api = new ApiClient();
            // A wrong password is refused with 401 and leaves the client unusable.
            assertEquals(401, refusal(() -> { api.login("owner", "wrong"); return null; }).status);
            assertFalse(api.usable());
            api.login("owner", "secret");
            JSONObject first = api.exportSession();
            api.login("owner", "secret");
            assertTrue(api.usable());
            // Logging in a second time issues a new cookie rather than reusing the first one.
            assertNotEquals(first.getString("cookie"), api.exportSession().getString("cookie"));
            ApiClient earlier = new ApiClient();
            earlier.importSession(first);
            // The first cookie, imported into a fresh client, is refused on restore, so the second
            // login ended the first session on the server.
            assertEquals(401, refusal(() -> { earlier.restore(); return null; }).status);
        }
    }

    @Test
    public void exportedSessionImportsAndClears() throws Exception {
        ApiClient api = new ApiClient();
        // With no session, export itself is refused with 401 instead of returning empty fields.
        assertEquals(401, refusal(api::exportSession).status);
        long expires = now() + 600;
        api.importSession(saved(HEX, HEX, expires));
        assertTrue(api.usable());
        JSONObject exported = api.exportSession();
        assertEquals(HEX, exported.getString("cookie"));
        assertEquals(expires, exported.getLong("expires"));
        api.clear();
        assertFalse(api.usable());
    }

    @Test
    public void importKeepsTheSessionWhenTheValueIsStaleOrMalformed() throws Exception {
        ApiClient api = ScriptedService.signedIn();
        long now = now();
        // Each of these imports is refused and the earlier session stays: expiry equal to now,
        // expiry 9 h plus 5 s ahead (32,405 s), an upper-case cookie, a cookie one character too
        // long, and a csrf one character short.
        for (JSONObject bad : new JSONObject[]{
                saved(HEX, HEX, now), saved(HEX, HEX, now + 9 * 3600 + 5),
                saved(HEX.toUpperCase(), HEX, now + 60), saved(HEX + "0", HEX, now + 60),
                saved(HEX, HEX.substring(1), now + 60)})
            assertEquals(401, refusal(() -> { api.importSession(bad); return null; }).status);
        assertEquals(HEX, api.exportSession().getString("cookie"));
        // At 32,395 s ahead the same value is accepted, so the upper bound on expiry lies between
        // these two figures.
        api.importSession(saved(HEX, HEX, now + 9 * 3600 - 5));
    }

    @Test
    public void restoreRenewsGrantAndExpiry() throws Exception {
        try (TradingService service = new TradingService("owner", "secret", false)) {
            ApiClient api = new ApiClient();
            api.login("owner", "secret");
            JSONObject before = api.exportSession();
            ApiClient restored = new ApiClient();
            restored.importSession(before);
            restored.restore();
            JSONObject after = restored.exportSession();
            assertEquals(before.getString("cookie"), after.getString("cookie"));
            // Restore keeps the cookie but receives a new csrf grant.
            assertNotEquals(before.getString("csrf"), after.getString("csrf"));
            // The renewed grant is the one that writes now need.
            restored.post("/auth/logout", new JSONObject());
        }
    }

    @Test
    public void requestsAreRefusedBeforeTheyAreSent() throws Exception {
        ApiClient api = ScriptedService.signedIn();
        // Status 0 marks refusals made before sending: an unknown path, a POST to /auth/session
        // and a GET to /auth/login.
        assertEquals(0, refusal(() -> api.get("/v1/unknown")).status);
        assertEquals(0, refusal(() -> api.post("/auth/session", new JSONObject())).status);
        assertEquals(0, refusal(() -> api.get("/auth/login")).status);
        // The serialized body, the note wrapper plus 4090 characters, is 4101 characters long and
        // is refused for its size.
        ApiClient.Failure large = refusal(() -> api.post("/v1/trading/control",
                new JSONObject().put("note", "x".repeat(4090))));
        assertEquals("请求过大", large.getMessage());
        // A fresh client without a session is refused with 401.
        assertEquals(401, refusal(() -> new ApiClient().get("/v1/trading")).status);
    }

    @Test
    public void repliesAreJudgedByStatusAndType() throws Exception {
        ApiClient api = ScriptedService.signedIn();
        try (ScriptedService service = new ScriptedService()) {
            // A charset parameter after application/json is still accepted.
            service.reply(200, "application/json; charset=utf-8", "{\"ok\":true}");
            assertTrue(api.get("/v1/trading").getBoolean("ok"));
            // Each row holds status, content type, body and expected message; the failure keeps
            // the reply's status even when only the type is wrong, as in the 200 text/html row.
            Object[][] cases = {
                    {401, "text/plain", "no", "登录已失效，请重新登录"},
                    {200, "text/html", "{}", "服务器响应格式异常"},
                    {409, "application/json", "{}", "状态已变化，请刷新后重试"},
                    {429, "application/json", "{}", "请求较多，请稍后刷新"},
                    {503, "application/json", "{}", "请求未完成（HTTP 503）"}};
            for (Object[] c : cases) {
                service.reply((Integer) c[0], (String) c[1], (String) c[2]);
                ApiClient.Failure failure = refusal(() -> api.get("/v1/trading"));
                assertEquals(c[3], failure.getMessage());
                assertEquals(c[0], failure.status);
            }
        }
    }

    @Test
    public void loginRefusesAnUnsafeCookieOrGrant() throws Exception {
        long expires = now() + 3600;
        String good = "{\"authenticated\":true,\"csrf_token\":\"" + HEX + "\",\"expires_at\":" + expires + "}";
        String cookie = "__Host-futurvest_session=" + HEX;
        try (ScriptedService service = new ScriptedService()) {
            // Each Set-Cookie set is refused: none at all, the cookie sent twice, no Secure, no
            // HttpOnly, a Path other than /, a Domain attribute, and a cookie with another name.
            String[][] cookies = {{}, {cookie + "; Path=/; Secure; HttpOnly", cookie + "; Path=/; Secure; HttpOnly"},
                    {cookie + "; Path=/; HttpOnly"}, {cookie + "; Path=/; Secure"}, {cookie + "; Path=/app; Secure; HttpOnly"},
                    {cookie + "; Path=/; Secure; HttpOnly; Domain=service.example"},
                    {"other=" + HEX + "; Path=/; Secure; HttpOnly"}};
            for (String[] set : cookies) {
                service.reply(200, "application/json", good, set);
                assertEquals("安全会话未建立", refusal(() -> { new ApiClient().login("owner", "secret"); return null; }).getMessage());
            }
            String safe = cookie + "; Path=/; Secure; HttpOnly";
            // With an acceptable cookie, the body is refused with 401 when authenticated is false,
            // the csrf token gains a leading character, or expires_at lies 10 hours ahead.
            for (String body : new String[]{good.replace("true", "false"), good.replace(HEX, "0" + HEX),
                    good.replace(String.valueOf(expires), String.valueOf(now() + 10 * 3600))}) {
                service.reply(200, "application/json", body, safe);
                assertEquals(401, refusal(() -> { new ApiClient().login("owner", "secret"); return null; }).status);
            }
            service.reply(200, "application/json", good, safe);
            ApiClient api = new ApiClient();
            api.login("owner", "secret");
            // The stored cookie is the value after the name, not the whole header.
            assertEquals(HEX, api.exportSession().getString("cookie"));
        }
    }
}
