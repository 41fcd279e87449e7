/*
 * Stand-in for the HMS Core task library's Task (the SDK can't be had here): completes once, with a
 * result or an exception, and runs each listener when it completes, or at once when it already has.
 */
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return whenComplete(() -> {
            if (exception == null)
                listener.onSuccess(result);
        });
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null)
                listener.onFailure(exception);
        });
    }

    private Task<TResult> whenComplete(Runnable action) {
        if (complete)
            action.run();
        else
            pending.add(action);
        return this;
    }

    synchronized void complete(TResult value, Exception error) {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        pending.forEach(Runnable::run);
        pending.clear();
    }
}
