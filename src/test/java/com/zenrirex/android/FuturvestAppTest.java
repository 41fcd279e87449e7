/*
 * Runs FuturvestApp under Robolectric and checks its notification channel, its logged AGConnect
 * configuration, and PushService's token and subscription flow against a TradingService. Tokens
 * are kept in the "push" preferences. Once the app is signed in and subscribed, a token reaches
 * the server through register or onNewToken. unregister clears the subscription only on an
 * explicit false reply.
 */
package com.zenrirex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.TradingService;

@RunWith(RobolectricTestRunner.class)
public class FuturvestAppTest {
    private static final String TOKEN = "token-0123456789abcdefghij";
    /**
     * The application Robolectric creates for the test, used by every helper and PushService call.
     */
    private final FuturvestApp app = (FuturvestApp) RuntimeEnvironment.getApplication();

    private String token() {
        // Reads the token PushService.remember stores, or null if none is stored.
        return app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null);
    }

    @Test
    public void startConfiguresAppGalleryConnectAndTheSignalChannel() {
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(FuturvestApp.CHANNEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertEquals("策略信号提醒，点击查看持仓", channel.getDescription());
        // The configured client values are read back from the AGConnect log entries.
        String log = ShadowLog.getLogsForTag("AGConnect").toString();
        assertTrue(log, log.contains("client/package_name=com.zenrirex.android")
                && log.contains("client/app_id=APP_ID_PLACEHOLDER")
                && log.contains("client/project_id=PROJECT_ID_PLACEHOLDER"));
    }

    @Test
    public void newTokenIsKeptAndRegisteredWhenSubscribed() throws Exception {
        try (TradingService service = new TradingService("owner", "secret", false)) {
            app.api.login("owner", "secret");
            PushService push = Robolectric.setupService(PushService.class);
            push.onNewToken(TOKEN);
            // Waits for an empty task on pushNetwork, relying on it running tasks in order, so the
            // work queued by onNewToken has finished.
            app.pushNetwork.submit(() -> { }).get();
            assertEquals(TOKEN, token());
            // Before subscribing, the token is stored locally but not sent to the server.
            assertNull(service.token(PushService.id(app)));
            PushService.subscription(app, true);
            push.onNewToken(TOKEN + "2");
            app.pushNetwork.submit(() -> { }).get();
            assertEquals(TOKEN + "2", service.token(PushService.id(app)));
        }
    }

    @Test
    public void subscriptionRegistersAndUnregisters() throws Exception {
        try (TradingService service = new TradingService("owner", "secret", true)) {
            app.api.login("owner", "secret");
            // register checks the subscription first and then a stored token, and each check fails
            // with its own message.
            assertEquals("尚未确认订阅 BTC 策略信号", assertThrows(Exception.class, () -> PushService.register(app)).getMessage());
            PushService.subscription(app, true);
            assertTrue(PushService.subscribed(app));
            assertEquals("等待华为通知令牌", assertThrows(Exception.class, () -> PushService.register(app)).getMessage());
            PushService.remember(app, TOKEN);
            assertEquals("已连接华为通知，等待真机送达验证", PushService.register(app));
            String id = PushService.id(app);
            // The device id passes ApiClient.hash and stays the same between calls, so the server
            // keys the token by a stable id.
            assertTrue(ApiClient.hash(id));
            assertEquals(id, PushService.id(app));
            assertEquals(TOKEN, service.token(id));
            PushService.unregister(app);
            assertFalse(PushService.subscribed(app));
            assertNull(service.token(id));
        }
    }

    @Test
    public void registerTellsWhenClassificationIsNotApproved() throws Exception {
        try (TradingService service = new TradingService("owner", "secret", false)) {
            app.api.login("owner", "secret");
            PushService.subscription(app, true);
            PushService.remember(app, TOKEN);
            // With false as the third constructor argument, register returns a different message,
            // which the test's title ties to an unapproved classification.
            assertEquals("已登记通知；消息分类待核验，可能静默或受频次限制", PushService.register(app));
        }
    }

    @Test
    public void rememberKeepsOnlyPrintableTokensOfTwentyTo2048Characters() {
        String shortest = "a".repeat(20), longest = "~".repeat(2048);
        PushService.remember(app, shortest);
        assertEquals(shortest, token());
        // Rejected: null, 19 and 2049 characters, a trailing space, and a non-ASCII letter; each
        // leaves the stored token unchanged. "~" is the last printable ASCII character, so 2048 of
        // them pass.
        for (String bad : new String[]{null, "a".repeat(19), "a".repeat(2049), "a".repeat(19) + " ", "a".repeat(19) + "é"})
            PushService.remember(app, bad);
        assertEquals(shortest, token());
        PushService.remember(app, longest);
        assertEquals(longest, token());
    }

    @Test
    public void unregisterKeepsTheSubscriptionUnlessTheServerSaysFalse() throws Exception {
        ApiClient signedIn = ScriptedService.signedIn();
        app.api.importSession(signedIn.exportSession());
        PushService.subscription(app, true);
        try (ScriptedService service = new ScriptedService()) {
            // A true reply, the string "false", or no field at all each make unregister throw and
            // keep the subscription; only a boolean false clears it.
            for (String body : new String[]{"{\"registered\":true}", "{\"registered\":\"false\"}", "{}"}) {
                service.reply(200, "application/json", body);
                assertThrows(Exception.class, () -> PushService.unregister(app));
                assertTrue(PushService.subscribed(app));
            }
            service.reply(200, "application/json", "{\"registered\":false}");
            PushService.unregister(app);
            assertFalse(PushService.subscribed(app));
        }
    }
}
