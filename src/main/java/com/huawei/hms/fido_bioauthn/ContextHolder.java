/*
 * Holds the application context that the library's entry was given, for the parts built later.
 */
package com.huawei.hms.fido_bioauthn;

import android.content.Context;

public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }
}
