/*
 * Acts as the Unity activity and as the Java object Unity calls: onCreate publishes the instance
 * in a static field, and the Unity-facing methods forward to a lazily created AdMob, GooglePlay or
 * InAppBilling module or answer storage queries. Lifecycle events and activity results go only to
 * modules already created, so a module made later sees events from then on. Answers reach Unity
 * asynchronously through UnitySendMessage to the UnityNative object, not as return values.
 */
package pl.obberel.androidnative;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class AndroidNativeBridge extends UnityPlayerActivity {

    // Static Instance

    public static AndroidNativeBridge mInstance = null;

    // Private

    private AdMob mAdMob = null;
    private GooglePlay mGooglePlay = null;
    private InAppBilling mInAppBilling = null;

    // Override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GooglePlay reads this static field to build its client and to start its screens, so
        // Google Play calls need onCreate to have run first.
        mInstance = this;
    }

    @Override
    protected void onStart() {
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; it lets
        // the activity keep starting when a class used by GooglePlay cannot be loaded at runtime.
        try {
            if (mGooglePlay != null) {
                mGooglePlay.onStart();
            }
        }
        catch (NoClassDefFoundError e) {
            Log.d("UnityNative", "onStart: " + e.getMessage());
        }

        // The client is reconnected before the Unity activity's own onStart, and in onStop it is
        // disconnected before super.onStop.
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (mGooglePlay != null) {
                mGooglePlay.onStop();
            }
        }
        catch (NoClassDefFoundError e) {
            Log.d("UnityNative", "onStop: " + e.getMessage());
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        try {
            if (mGooglePlay != null) {
                mGooglePlay.onActivityResult(requestCode, resultCode, data);
            }

            if (mInAppBilling != null) {
                mInAppBilling.onActivityResult(requestCode, resultCode, data);
            }

            // This call sits inside the try, so an exception from either module skips it; both
            // modules receive every request code.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AndroidNative", "Error: " + e.getMessage());
        }
        catch (NoClassDefFoundError e) {
            Log.e("AndroidNative", e.getMessage());
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDestroy()
    {
        // InAppBilling is released before the Unity activity is torn down; AdMob and GooglePlay
        // get no destroy call.
        if (mInAppBilling != null) {
            mInAppBilling.onDestroy();
        }

        super.onDestroy();
    }

    // Modules

    public AdMob GetAdMob() {
        // Each getter creates its module on first use and then returns that same instance.
        if (mAdMob == null) {
            mAdMob = new AdMob();
        }

        return mAdMob;
    }

    public GooglePlay GetGooglePlay() {
        if (mGooglePlay == null) {
            mGooglePlay = new GooglePlay();
        }

        return mGooglePlay;
    }

    public InAppBilling GetInAppBilling () {
        if (mInAppBilling == null) {
            mInAppBilling = new InAppBilling();
        }

        return mInAppBilling;
    }

    // Unity

    // InAppBilling

    public void InAppBillingInit (String publickKey) {
        GetInAppBilling().Init(publickKey);
    }

    public void RegisterProduct (String id) {
        GetInAppBilling().RegisterProduct(id);
    }

    public void RefreshProducts () {
        GetInAppBilling().RefreshProducts();
    }

    public void Purchase (String id) {
        GetInAppBilling().Purchase(id);
    }

    public void Consume (String id) {
        GetInAppBilling().Consume(id);
    }

    // GooglePlay

    public void GooglePlayConnect () {
        GetGooglePlay().Connect();
    }

    public void GooglePlayDisconnect () {
        GetGooglePlay().Disconnect();
    }

    public void ShowLeaderboards () {
        GetGooglePlay().ShowLeaderboards();
    }

    public void ShowLeaderboard (String id) {
        GetGooglePlay().ShowLeaderboard(id);
    }

    public void SubmitScore (String id, String score) {
        // Scores and steps arrive as strings; Integer.parseInt turns "120" into 120 and throws
        // NumberFormatException for text such as "12.5".
        GetGooglePlay().SubmitScore(id, Integer.parseInt(score));
    }

    public void LoadScore (String id) {
        GetGooglePlay().LoadScore(id);
    }

    public void ShowAchievements () {
        GetGooglePlay().ShowAchievements();
    }

    public void SetAchievement (String id, String steps) {
        GetGooglePlay().SetAchievement(id, Integer.parseInt(steps));
    }

    public void SubmitAchievement (String id, String steps) {
        GetGooglePlay().SubmitAchievement(id, Integer.parseInt(steps));
    }

    public void SubmitAchievements () {
        GetGooglePlay().SubmitAchievements();
    }

    public void RevealAchievement (String id) {
        GetGooglePlay().RevealAchievement(id);
    }

    // AdMob

    public void AdInterstitialInit (String id) {
        GetAdMob().Init(id);
    }

    public void AdInterstitialShow () {
        GetAdMob().Show();
    }

    // Storage

    public void GetInternalPath () {
        // The internal files directory is sent to Unity's onInternalPath method as an absolute
        // path.
        UnityPlayer.UnitySendMessage("UnityNative", "onInternalPath", UnityPlayer.currentActivity.getFilesDir().getAbsolutePath());
    }

    public void GetExternalPath () {
        // Without shared storage there is no external dir, and the path comes back empty.
        File dir = UnityPlayer.currentActivity.getExternalFilesDir(null);
        UnityPlayer.UnitySendMessage("UnityNative", "onExternalPath", dir != null ? dir.getAbsolutePath() : "");
    }

    // Test

    public void Test (String test) {
        Log.d("UnityNative", "Test: " + test);
        // Echoes the argument back to Unity's onMessage method, a round trip through the bridge.
        UnityPlayer.UnitySendMessage("UnityNative", "onMessage", test);
    }
}
