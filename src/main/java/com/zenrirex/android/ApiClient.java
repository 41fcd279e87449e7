/*
 * Keeps one authenticated session for an HTTPS JSON API and sends every call through a single
 * request method. login or importSession fill the cookie, CSRF grant and expiry together under the
 * object lock. restore refreshes only the grant and expiry from the server. get and post then
 * attach the cookie, and writes also attach the grant header. Every accepted token must be 64
 * lowercase hex characters and every expiry must fall within the next nine hours, so malformed or
 * stale values are refused before they are stored.
 */
package com.zenrirex.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApiClient {
  static final String ORIGIN = "https://app.service.example";
  private static final String COOKIE = "__Host-futurvest_session";
  private static final List<String> READS = Arrays.asList("/auth/session", "/v1/strategy8", "/v1/trading", "/v1/push");
  private static final List<String> WRITES = Arrays.asList("/auth/login", "/auth/logout", "/v1/trading/control", "/v1/push/devices", "/review/api/device/lookup", "/review/api/device/decision", "/review/api/device/sessions", "/review/api/device/revoke", "/review/api/device/unbind");
  private String cookie;
  private String csrf;
  private long expires;

  /**
   * Expiry is in epoch seconds, so the millisecond clock is divided down; a session expiring
   * exactly now already counts as unusable.
   */
  synchronized boolean usable() { return cookie != null && expires > System.currentTimeMillis() / 1000L; }
  synchronized void clear() { cookie = null; csrf = null; expires = 0L; }
  /**
   * Refuses an empty or expired session; the object it returns has the same keys that
   * importSession reads back.
   */
  synchronized JSONObject exportSession() throws Exception {
    if (!usable()) throw new Failure("请先登录", 401);
    return new JSONObject().put("cookie", cookie).put("csrf", csrf).put("expires", expires);
  }

  /**
   * All three values are checked before any field is assigned, so a rejected saved object leaves
   * the current session untouched; a missing key throws from getString or getLong.
   */
  synchronized void importSession(JSONObject saved) throws Exception {
    String token = saved.getString("cookie"), grant = saved.getString("csrf");
    long expiry = saved.getLong("expires");
    validateGrant(grant, expiry);
    if (!hash(token)) throw new Failure("登录信息无效", 401);
    cookie = token; csrf = grant; expires = expiry;
  }

  void login(String username, String password) throws Exception {
    // Any live session is logged out first on a best-effort basis: a failed logout is ignored and
    // local state is cleared anyway, so the login request below carries no old cookie.
    if (usable()) { try { post("/auth/logout", new JSONObject()); } catch (Exception ignored) { } clear(); }
    Reply reply = request("/auth/login", new JSONObject().put("username", username).put("password", password));
    // Exactly one value in the Set-Cookie header is accepted; none or several abort the login.
    if (reply.cookies == null || reply.cookies.size() != 1) throw new Failure("安全会话未建立", 401);
    String setCookie = reply.cookies.get(0), lower = setCookie.toLowerCase(Locale.ROOT);
    List<String> attrs = Arrays.asList(lower.split(";\\s*"));
    // The session cookie must be host-only, secure, HTTP-only and scoped to the root path.
    if (lower.contains("domain=") || !attrs.contains("secure") || !attrs.contains("httponly") || !attrs.contains("path=/")) throw new Failure("安全会话未建立", 401);
    // Only the name=value pair before the first semicolon is kept, e.g. "NAME=abc…; Path=/" yields
    // "abc…" when NAME equals COOKIE; any other name leaves token null, and the hash check below
    // rejects it.
    String pair = setCookie.split(";", 2)[0], token = pair.startsWith(COOKIE + "=") ? pair.substring(COOKIE.length() + 1) : null;
    String grant = reply.value.getString("csrf_token");
    long expiry = reply.value.getLong("expires_at");
    validateGrant(grant, expiry);
    if (!reply.value.getBoolean("authenticated") || !hash(token)) throw new Failure("安全会话未建立", 401);
    // All three fields change together so request never pairs a new cookie with an old grant.
    synchronized (this) { cookie = token; csrf = grant; expires = expiry; }
  }

  /**
   * Needs a cookie that is already usable, e.g. after importSession; the cookie is kept and only
   * the grant and expiry are replaced.
   */
  void restore() throws Exception {
    JSONObject value = get("/auth/session");
    String grant = value.getString("csrf_token");
    long expiry = value.getLong("expires_at");
    validateGrant(grant, expiry);
    if (!value.getBoolean("authenticated")) throw new Failure("请重新登录", 401);
    synchronized (this) { csrf = grant; expires = expiry; }
  }

  JSONObject get(String path) throws Exception { return request(path, null).value; }
  JSONObject post(String path, JSONObject body) throws Exception { return request(path, body).value; }

  private Reply request(String path, JSONObject body) throws Exception {
    // Only known endpoints are allowed: reads without a body, writes with one.
    if (!(body == null ? READS : WRITES).contains(path)) throw new Failure("不支持的请求", 0);
    // Login is the only call allowed without a live session and the only write sent without a CSRF
    // header.
    boolean login = path.equals("/auth/login");
    String token, grant;
    // Fields are copied under the lock so the network I/O below runs without holding it.
    synchronized (this) {
      if (!login && !usable()) throw new Failure("登录已过期，请重新登录", 401);
      token = cookie; grant = csrf;
    }
    HttpsURLConnection conn = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(10_000); conn.setReadTimeout(20_000); conn.setUseCaches(false);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("User-Agent", "ExampleApp-Android/" + BuildConfig.VERSION_NAME);
    if (token != null) conn.setRequestProperty("Cookie", COOKIE + "=" + token);
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies over 4096 UTF-8 bytes are refused before anything is written.
        if (data.length > 4096) throw new Failure("请求过大", 0);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Origin", ORIGIN);
        if (!login) conn.setRequestProperty("X-CSRF-Token", grant);
        conn.setDoOutput(true); conn.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = conn.getOutputStream()) { out.write(data); }
      }
      int status = conn.getResponseCode();
      // A 401 fails before the content type is examined, whatever the body holds.
      if (status == 401) throw new Failure("登录已失效，请重新登录", 401);
      String type = conn.getContentType();
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new Failure("服务器响应格式异常", status);
      // For error statuses the body comes from the error stream, which may be null.
      try (InputStream raw = status >= 400 ? conn.getErrorStream() : conn.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (raw == null) throw new Failure("服务器暂不可用", status);
        byte[] buffer = new byte[8192];
        // Responses are capped at 4 MiB.
        for (int count; (count = raw.read(buffer)) != -1; ) {
          // The limit is checked before each write, so 4 MiB already read plus one more byte fails
          // without buffering that byte.
          if (output.size() + count > 4 * 1024 * 1024) throw new Failure("服务器响应过大", status);
          output.write(buffer, 0, count);
        }
        JSONObject value = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        // The body is parsed before the status check, so an error response whose body is not valid
        // JSON throws from the parser rather than as a Failure.
        if (status != 200) throw new Failure(status == 409 ? "状态已变化，请刷新后重试" : status == 429 ? "请求较多，请稍后刷新" : "请求未完成（HTTP " + status + "）", status);
        // Header names match case-insensitively, the null-keyed status line is skipped, and only
        // the first matching entry's list of values is returned.
        List<String> cookies = conn.getHeaderFields().entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")).map(Map.Entry::getValue).findFirst().orElse(null);
        return new Reply(value, cookies);
      }
    } finally { conn.disconnect(); }
  }

  // A grant is a 64-digit hex token that expires in the future, at most nine hours ahead.
  private static void validateGrant(String grant, long expiry) throws Failure {
    long now = System.currentTimeMillis() / 1000L;
    // With now = 1000, an expiry of 1000 fails, 33400 passes and 33401 fails.
    if (!hash(grant) || expiry <= now || expiry > now + 9 * 60 * 60) throw new Failure("登录信息无效", 401);
  }

  /**
   * matches must cover the whole string, so only exactly 64 lowercase hex characters pass.
   */
  static boolean hash(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
  private record Reply(JSONObject value, List<String> cookies) { }
  /**
   * status holds the HTTP code, or 0 for local refusals such as unknown paths or oversized bodies.
   */
  static final class Failure extends Exception { final int status; Failure(String message, int status) { super(message); this.status = status; } }
}
