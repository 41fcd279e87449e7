/*
 * Stand-in for the HMS Core task library's failure listener (the SDK can't be had here).
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
