/*
 * The app run as its own callers use it, under Robolectric: boots FuturvestApp from the manifest,
 * starts the service stand-in and prints each step's result. Run by the README's start command, not
 * by the plain test command.
 */
package com.zenrirex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import com.huawei.hms.support.api.fido.bioauthn.BioAuthnCallback;
import com.huawei.hms.support.api.fido.bioauthn.BioAuthnResult;
import com.huawei.hms.support.api.fido.bioauthn.FingerprintManager;

import java.security.Security;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import standin.AndroidKeyStoreProvider;
import standin.TradingService;

/**
 * The single test method runs the steps in order, and each step depends on state left by the one
 * before it: the login before the vault save, the saved session before the fingerprint restore,
 * and the push token before the register call.
 */
@RunWith(RobolectricTestRunner.class)
public class FuturvestExample {
    /**
     * Assigned at the start of run and read by onNetwork, so onNetwork must not run before that
     * assignment.
     */
    private FuturvestApp app;

    @Test
    public void run() throws Exception {
        // The cast holds only when the manifest names FuturvestApp as the application class;
        // otherwise it throws ClassCastException.
        app = (FuturvestApp) RuntimeEnvironment.getApplication();
        // Prints whatever the app logged under the AGConnect tag while it started, before any
        // other step runs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AGConnect"))
            print("app start", item.msg);
        // The app must have created the channel with this id at startup. Otherwise
        // getNotificationChannel returns null and the getId call on the next line fails.
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(FuturvestApp.CHANNEL);
        print("notification channel", channel.getId() + " importance " + channel.getImportance()
                + " vibration " + channel.shouldVibrate() + " \"" + channel.getDescription() + "\"");
        // The device: its key store, HMS Core on a release build, a fingerprint sensor with one
        // finger enrolled.
        Security.addProvider(new AndroidKeyStoreProvider());
        // The com.huawei.hwid package together with release-keys tags makes the system integrity
        // check pass. BioAuthnTest shows that without the package the check fails with status 1,
        // and with test-keys it answers false.
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        hmsCore.setLongVersionCode(60000000);
        shadowOf(app.getPackageManager()).installPackage(hmsCore);
        ShadowBuild.setTags("release-keys");
        ShadowFingerprintManager sensor = Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        try (TradingService service = new TradingService("owner", "correct horse", false)) {
            // The lambda catches ApiClient.Failure, so a refusal prints its message and status
            // instead of ending up as a failed task in onNetwork.
            print("login, wrong password", onNetwork(() -> {
                try {
                    app.api.login("owner", "wrong horse");
                    return "accepted";
                } catch (ApiClient.Failure failure) {
                    return "refused: " + failure.getMessage() + " (" + failure.status + ")";
                }
            }));
            // There is no catch here, so a refused login shows as "failed: " plus the cause.
            print("login", onNetwork(() -> {
                app.api.login("owner", "correct horse");
                return "usable " + app.api.usable();
            }));
            // After saving and clearing, the client is unusable, so the later restore can only
            // work through the vault.
            SessionVault.save(app, app.api.exportSession());
            app.api.clear();
            print("session saved to the vault, then cleared; usable", app.api.usable()
                    + ", vault exists " + SessionVault.exists(app));

            Activity activity = Robolectric.setupActivity(Activity.class);
            FingerprintManager fingerprints = new FingerprintManager(activity, Runnable::run,
                    new BioAuthnCallback() {
                        @Override
                        public void onAuthSucceeded(BioAuthnResult result) {
                            print("fingerprint", "accepted");
                            print("restore", onNetwork(() -> {
                                // Reading the vault happens only inside the success callback,
                                // after the fingerprint has been accepted.
                                app.api.importSession(SessionVault.loadAfterBiometricSuccess(app));
                                app.api.restore();
                                return "usable " + app.api.usable();
                            }));
                        }

                        @Override
                        public void onAuthError(int code, CharSequence message) {
                            print("fingerprint error " + code, message);
                        }
                    });
            // BioAuthnTest shows 0 with hardware and an enrolled finger, 11 with none enrolled,
            // and 1 without the sensor set up.
            print("fingerprint status", fingerprints.getFingerprintStatus());
            fingerprints.authenticate();
            // authenticate first runs the integrity check, which passes on this device, so a scan
            // is pending and this call completes it. BioAuthnTest shows that with no pending scan
            // this call throws IllegalStateException.
            sensor.authenticationSucceeds();

            PushService.subscription(app, true);
            Robolectric.setupService(PushService.class).onNewToken("push-token-0123456789abcdef");
            // get blocks until this empty task has run on pushNetwork, which makes it a wait for
            // the work queued there before the token is read on the next line.
            app.pushNetwork.submit(() -> { }).get();
            print("token registered on the service", service.token(PushService.id(app)));
            print("register", onNetwork(() -> PushService.register(app)));
            print("unregister", onNetwork(() -> {
                PushService.unregister(app);
                return "subscribed " + PushService.subscribed(app)
                        + ", token on the service " + service.token(PushService.id(app));
            }));
            // BioAuthnEventReporter logs under this tag, and the lines are printed last so they
            // cover the fingerprint transaction.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BioAuthnEvent"))
                print("biometric event", item.msg);
        }
    }

    /**
     * Runs task on app.network and blocks for its result. Any exception gives "failed: " plus its
     * cause; a task that throws arrives as an ExecutionException whose cause is the original
     * exception.
     */
    private String onNetwork(Callable<String> task) {
        try {
            return app.network.submit(task).get();
        } catch (Exception e) {
            return "failed: " + e.getCause();
        }
    }

    /**
     * Each line reads "[example] step: result", for example "[example] login: usable true".
     */
    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }
}
