/*
 * Stand-in for the HMS Core service and the client that reaches it (neither can be had here). It
 * runs a TaskApiCall as HMS Core would answer it on this device: where HMS Core's package is not
 * installed, or older than the call needs, with an error code and its reason; otherwise with error
 * code 0 and, for the system integrity API, "true" when the build is signed with release keys
 * (Build.TAGS) and "false" when it is not.
 */
package com.huawei.hms.common.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.support.log.HMSLog;

public class HmsClient {
    static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    /** This stand-in's error codes. */
    static final int NOT_INSTALLED = 1;
    static final int UPDATE_NEEDED = 2;
    private static final String TAG = "HmsClient";

    private final Context context;

    public HmsClient(Context context) {
        this.context = context;
    }

    public <ResultT> Task<ResultT> execute(TaskApiCall<HmsClient, ResultT> call) {
        HMSLog.i(TAG, "execute " + call.describe());
        TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
        ResponseErrorCode answer;
        String payload = null;
        try {
            PackageInfo core = context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            if (core.getLongVersionCode() < call.getMinApkVersion()) {
                answer = new ResponseErrorCode(1, UPDATE_NEEDED, "HMS Core " + core.getLongVersionCode()
                        + " is older than " + call.getMinApkVersion());
            } else {
                answer = new ResponseErrorCode(0, 0, "");
                payload = String.valueOf(Build.TAGS != null && Build.TAGS.contains("release-keys"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            answer = new ResponseErrorCode(1, NOT_INSTALLED, "HMS Core is not installed");
        }
        call.doExecute(this, answer, payload, source);
        return source.getTask();
    }
}
