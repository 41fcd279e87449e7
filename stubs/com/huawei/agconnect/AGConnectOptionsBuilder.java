/*
 * Stand-in for the AppGallery Connect SDK's options builder (the SDK can't be had here): keeps the
 * options it is given.
 */
package com.huawei.agconnect;

import java.util.LinkedHashMap;
import java.util.Map;

public class AGConnectOptionsBuilder {
    final Map<String, String> options = new LinkedHashMap<>();

    public AGConnectOptionsBuilder setAppId(String appId) {
        options.put("client/app_id", appId);
        return this;
    }

    public AGConnectOptionsBuilder setCustomValue(String path, String value) {
        options.put(path, value);
        return this;
    }

    public AGConnectOptionsBuilder setPackageName(String packageName) {
        options.put("client/package_name", packageName);
        return this;
    }
}
