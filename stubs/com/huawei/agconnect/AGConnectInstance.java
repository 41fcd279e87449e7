/*
 * Stand-in for the AppGallery Connect SDK's instance (the SDK can't be had here): initialize keeps
 * the options it is given and logs them.
 */
package com.huawei.agconnect;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AGConnectInstance {
    private static final String TAG = "AGConnect";
    private static Map<String, String> options;

    public static synchronized void initialize(Context context, AGConnectOptionsBuilder builder) {
        options = new TreeMap<>(builder.options);
        Log.i(TAG, "initialize " + options);
    }
}
