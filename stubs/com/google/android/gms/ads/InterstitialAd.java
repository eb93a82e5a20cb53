package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the ad service is not rebuilt): an ad loads when
 * asked, on the main looper, and show() shows it and then closes it.
 */
public class InterstitialAd {

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private AdListener mListener = new AdListener() {};
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMain.post(() -> {
            mLoaded = true;
            mListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mMain.post(mListener::onAdClosed);
    }
}
