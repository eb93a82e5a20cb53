/*
 * Keeps one AdMob interstitial loaded for Unity: Init builds the ad and its listener, and Show
 * displays it if ready. Every load goes through RequestAd, which waits 20 seconds first; a
 * finished load is reported to the UnityNative object, while a failed load or a closed ad
 * schedules the next request.
 */
package pl.obberel.androidnative;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class AdMob {

    private InterstitialAd mInterstitial = null;

    public void Init(final String id) {

        // A second Init call is ignored, so the first ad unit id stays in use.
        if (mInterstitial == null) {
            Log.d("UnityNative", "Interstitial init");

            mInterstitial = new InterstitialAd(UnityPlayer.currentActivity);
            mInterstitial.setAdUnitId(id);
            mInterstitial.setAdListener(new AdListener() {

                public void onAdLoaded() {
                    Log.d("UnityNative", "Interstitial loaded");
                    UnityPlayer.UnitySendMessage("UnityNative", "onAd", "InterstitialLoaded");
                }

                public void onAdFailedToLoad(int error) {
                    RequestAd();
                }

                public void onAdClosed() {
                    RequestAd();
                }
            });

            RequestAd();
        }
    }

    private void RequestAd() {
        // The Handler binds to the calling thread's Looper, so the delayed load runs on that
        // thread; 20000 ms is 20 seconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("UnityNative", "Interstitial request");
                mInterstitial.loadAd(new AdRequest.Builder().build());
            }
        }, 20000);
    }

    public void Show() {
        // Until onAdLoaded has fired for a request, Show only logs.
        if (mInterstitial.isLoaded()) {
            mInterstitial.show();
            Log.d("UnityNative", "Interstitial show");
        }
        else {
            Log.d("UnityNative", "Interstitial not show because is not loaded");
        }
    }
}
