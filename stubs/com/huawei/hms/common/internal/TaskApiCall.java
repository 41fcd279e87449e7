/*
 * Stand-in for the HMS Core SDK's TaskApiCall (the SDK can't be had here): one call to an HMS Core
 * API, whose doExecute turns HMS Core's answer into the task's outcome.
 */
package com.huawei.hms.common.internal;

import com.huawei.hmf.tasks.TaskCompletionSource;

public abstract class TaskApiCall<ClientT, ResultT> {
    private final String uri;
    private final String requestJson;
    private final String transactionId;

    protected TaskApiCall(String uri, String requestJson, String transactionId) {
        this.uri = uri;
        this.requestJson = requestJson;
        this.transactionId = transactionId;
    }

    @Deprecated
    public int getMinApkVersion() {
        return 0;
    }

    public int getApiLevel() {
        return 1;
    }

    String describe() {
        return uri + " " + requestJson + " transaction " + transactionId + " api level " + getApiLevel();
    }

    protected abstract void doExecute(ClientT client, ResponseErrorCode responseErrorCode, String payload,
            TaskCompletionSource<ResultT> completionSource);
}
