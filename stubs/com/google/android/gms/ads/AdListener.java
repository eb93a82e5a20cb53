package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener: the events of an interstitial ad. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
