package com.google.android.gms.common.api;

/** Stand-in for Play services' Result: what a call answers, with its status. */
public class Result {

    private final Status mStatus;

    public Result(int statusCode) {
        mStatus = new Status(statusCode);
    }

    public Status getStatus() {
        return mStatus;
    }
}
