package com.google.android.gms.common.api;

/** Stand-in for Play services' Status: a status code, 0 for success. */
public class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }
}
