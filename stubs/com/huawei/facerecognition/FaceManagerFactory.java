/*
 * Stand-in for the Huawei face recognition framework's factory, a part of the device that can't be
 * had here: gives the device's one FaceManager on a Huawei device (Build.MANUFACTURER), else null.
 */
package com.huawei.facerecognition;

import android.content.Context;
import android.os.Build;

public final class FaceManagerFactory {
    private static FaceManager device;

    private FaceManagerFactory() {
    }

    public static synchronized FaceManager getFaceManager(Context context) {
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER))
            return null;
        if (device == null)
            device = new FaceManager();
        return device;
    }
}
