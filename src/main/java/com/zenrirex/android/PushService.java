/*
 * Manages the push subscription for strategy signals in the "push" preferences, which hold the
 * subscribed flag, the latest push token and a generated device ID. The service saves each new
 * token and, if the user is subscribed, registers it again on the app's pushNetwork executor.
 * register and unregister post to /v1/push/devices. They are synchronized on the class together
 * with subscription, so these calls never overlap.
 */
package com.zenrirex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.push.HmsMessageService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class PushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        // The token is saved even when the user is not subscribed, so a later register call can
        // use it.
        remember(this, token);
        FuturvestApp app = (FuturvestApp) getApplication();
        if (subscribed(this))
            app.pushNetwork.execute(() -> {
                try {
                    register(app);
                } catch (Exception ignored) {
                    // Registration failures are silently ignored here.
                }
            });
    }

    static boolean subscribed(Context context) {
        return context.getSharedPreferences("push", MODE_PRIVATE)
                .getBoolean("subscribed", false);
    }

    /**
     * commit writes synchronously and returns false on failure, and that failure is turned into an
     * exception.
     */
    static synchronized void subscription(Context context, boolean enabled)
            throws Exception {
        if (!context.getSharedPreferences("push", MODE_PRIVATE)
                .edit().putBoolean("subscribed", enabled).commit())
            throw new Exception("无法保存通知订阅状态");
    }

    /**
     * Accepts only 20–2048 printable ASCII characters with no spaces. Anything else, including
     * null, is ignored and the previous token is kept. apply writes asynchronously.
     */
    static void remember(Context context, String token) {
        if (token != null && token.length() >= 20 && token.length() <= 2048
                && token.chars().allMatch(c -> c >= 33 && c <= 126))
            context.getSharedPreferences("push", MODE_PRIVATE).edit()
                    .putString("token", token).apply();
    }

    /**
     * Returns the stored device ID if ApiClient.hash accepts it. Otherwise it derives a new
     * 64-character hex ID from the SHA-256 of a random UUID and commits it, so the same ID is
     * returned afterwards.
     */
    static String id(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(
                "push", MODE_PRIVATE);
        String value = preferences.getString("id", null);
        if (value != null && ApiClient.hash(value))
            return value;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(UUID.randomUUID().toString().getBytes(
                        StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : digest)
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        value = hex.toString();
        if (!preferences.edit().putString("id", value).commit())
            throw new Exception("无法保存通知设备标识");
        return value;
    }

    /**
     * Requires a subscription and a saved token, then sends both with the device ID. The status
     * text returned depends on classification_approved, and a missing field counts as not
     * approved.
     */
    static synchronized String register(FuturvestApp app)
            throws Exception {
        if (!subscribed(app))
            throw new Exception("尚未确认订阅 BTC 策略信号");
        String token = app.getSharedPreferences("push", MODE_PRIVATE)
                .getString("token", null);
        if (token == null)
            throw new Exception("等待华为通知令牌");
        JSONObject response = app.api.post("/v1/push/devices",
                new JSONObject().put("action", "REGISTER")
                        .put("device_id", id(app))
                        .put("token", token));
        if (!response.getBoolean("registered"))
            throw new Exception("通知设备尚未登记");
        return response.optBoolean("classification_approved", false)
                ? "已连接华为通知，等待真机送达验证"
                : "已登记通知；消息分类待核验，可能静默或受频次限制";
    }

    /**
     * The local flag is cleared only after the server answers registered exactly false. A missing
     * field throws, and any other value raises the error, so the subscription stays on.
     */
    static synchronized void unregister(FuturvestApp app)
            throws Exception {
        JSONObject response = app.api.post("/v1/push/devices",
                new JSONObject().put("action", "REMOVE")
                        .put("device_id", id(app)));
        if (!Boolean.FALSE.equals(response.get("registered")))
            throw new Exception("服务器尚未确认取消订阅");
        subscription(app, false);
    }
}
