/*
 * Reports the library's events: each authentication opens a transaction, and every outcome under
 * it is recorded with its code. The analytics host can't be had, so the records go to the log.
 */
package com.huawei.hms.fido_bioauthn;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class BioAuthnEventReporter {
    private static final String TAG = "BioAuthnEvent";

    private BioAuthnEventReporter() {
    }

    public static String startEvent(Context context, BioAuthnEventType type) {
        String transactionId = UUID.randomUUID().toString();
        Log.i(TAG, transactionId + " " + type + " start");
        return transactionId;
    }

    public static void reportSuccess(Context context, BioAuthnEventType type, String transactionId) {
        Log.i(TAG, transactionId + " " + type + " success");
    }

    public static void reportFailure(Context context, BioAuthnEventType type, String transactionId, int errorCode) {
        Log.i(TAG, transactionId + " " + type + " failure " + errorCode);
    }
}
