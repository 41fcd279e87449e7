/*
 * Stand-in for the Honor face recognition framework's factory, a part of the device that can't be
 * had here: gives the device's one FaceManager on an Honor device (Build.MANUFACTURER), else null.
 */
package com.hihonor.android.facerecognition;

import android.content.Context;
import android.os.Build;

public final class FaceManagerFactory {
    private static FaceManager device;

    private FaceManagerFactory() {
    }

    public static synchronized FaceManager getFaceManager(Context context) {
        if (!"HONOR".equalsIgnoreCase(Build.MANUFACTURER))
            return null;
        if (device == null)
            device = new FaceManager();
        return device;
    }
}
