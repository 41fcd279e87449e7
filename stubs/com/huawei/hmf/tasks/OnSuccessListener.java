/*
 * Stand-in for the HMS Core task library's success listener (the SDK can't be had here).
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
