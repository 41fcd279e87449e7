/*
 * Holds the shared API client and two single-thread executors for the app. At startup it sets up
 * the AppGallery Connect SDK and creates the high-importance notification channel used for signal
 * notifications.
 */
package com.zenrirex.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.agconnect.config.AGConnectServicesConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FuturvestApp extends Application {
    static final String CHANNEL = "futurvest_short_term";
    final ApiClient api = new ApiClient();
    /**
     * Each single-thread executor runs its tasks one at a time in submission order. Push
     * registration has its own queue, so it does not wait behind tasks on network.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final ExecutorService pushNetwork = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // The app and project IDs are set both on the services config and on the options passed to
        // initialize, and the package name comes from the running app.
        AGConnectServicesConfig config = AGConnectServicesConfig
                .fromContext(this);
        config.setParam("client/app_id", "APP_ID_PLACEHOLDER");
        config.setParam("client/project_id", "PROJECT_ID_PLACEHOLDER");
        config.setParam("client/package_name", getPackageName());
        AGConnectInstance.initialize(this,
                new AGConnectOptionsBuilder()
                        .setAppId("APP_ID_PLACEHOLDER")
                        .setCustomValue("client/project_id",
                                "PROJECT_ID_PLACEHOLDER")
                        .setPackageName(getPackageName()));
        // CHANNEL is the channel ID, and the high importance and vibration apply to notifications
        // posted to it.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "短线合约信号",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("策略信号提醒，点击查看持仓");
        channel.enableVibration(true);
        getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
    }
}
