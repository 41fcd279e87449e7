/*
 * Stand-in for the AppGallery Connect SDK's services config (the SDK can't be had here): keeps
 * each parameter it is given and logs it.
 */
package com.huawei.agconnect.config;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AGConnectServicesConfig {
    private static final String TAG = "AGConnect";
    private final Map<String, String> params = new HashMap<>();

    public static AGConnectServicesConfig fromContext(Context context) {
        Log.i(TAG, "config for " + context.getPackageName());
        return new AGConnectServicesConfig();
    }

    public void setParam(String path, String value) {
        params.put(path, value);
        Log.i(TAG, "config " + path + "=" + value);
    }
}
