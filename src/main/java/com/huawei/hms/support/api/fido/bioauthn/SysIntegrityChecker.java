/*
 * Asks HMS Core whether the system is intact: runs a SysIntegrityTaskApiCall through the HMS Core
 * client and hands the task's result or exception to the listeners.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.internal.HmsClient;

final class SysIntegrityChecker {
    private static final String API_NAME = "fido.sysIntegrity";

    private final Context context;

    SysIntegrityChecker(Context context) {
        this.context = context;
    }

    void sysIntegrity(OnSuccessListener<Boolean> onSuccess, OnFailureListener onFailure, String transactionId) {
        new HmsClient(context).execute(new SysIntegrityTaskApiCall(API_NAME, transactionId))
                .addOnSuccessListener(onSuccess)
                .addOnFailureListener(onFailure);
    }
}
