package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * Stand-in for Play services' PendingResult: the server's work runs when the result is asked for,
 * on the main looper for a callback.
 */
public class PendingResult<R extends Result> {

    private final Supplier<R> mWork;

    public PendingResult(Supplier<R> work) {
        mWork = work;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mWork.get()));
    }

    public R await() {
        return mWork.get();
    }
}
