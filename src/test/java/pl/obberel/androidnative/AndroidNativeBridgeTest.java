/*
 * Drives AndroidNativeBridge as Unity does, through UnityHost's start and call, with PlayStore as
 * the billing service. Results are read back from Robolectric's log: the UnitySendMessage tag for
 * what Unity receives, the UnityNative tag for the plugin's own lines, and a preferences file for
 * achievement steps. Lifecycle tests move the activity with the controller and run the main looper
 * by hand.
 */
package pl.obberel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The plugin as Unity uses it: AndroidNativeBridge called by name, on the example host. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBridgeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private PlayStore mStore;
    private ActivityController<AndroidNativeBridge> mController;
    private AndroidNativeBridge mBridge;

    @Before
    public void setUp() {
        // The list is static and Add keeps entries it already has, so it is cleared to let each
        // test see only its own loads.
        AchievementData.mList.clear();
        mStore = new PlayStore(mApp);
        // start binds the billing intent to mStore, so a test can still set mStore.mPaid before
        // its purchase.
        mController = UnityHost.start(mStore);
        mBridge = mController.get();
    }

    private void call(String... call) throws Exception {
        // Besides invoking the method by name, UnityHost.call runs the main looper with its
        // delayed tasks and answers a purchase screen.
        UnityHost.call(mBridge, call);
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<String>();
        // Nothing clears the log during a test, so this returns every message since setUp, in
        // order.
        for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("UnityNative").stream().anyMatch(item -> item.msg.equals(message));
    }

    private int serverSteps(String id) {
        // Steps stored for the id in the "achievements" preferences, or 0 when the id has none.
        return mApp.getSharedPreferences("achievements", 0).getInt(id, 0);
    }

    private static void idle() {
        // Runs only tasks due now, unlike UnityHost.call, which also runs delayed ones; tests use
        // it to stop before later tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Start and lifecycle

    @Test
    public void stopAndStartReconnectOnlyAConnectedClient() throws Exception {
        assertSame(mBridge, AndroidNativeBridge.mInstance);

        call("GooglePlayConnect");
        GoogleApiClient client = mBridge.GetGooglePlay().mClient;
        // A client disconnected by hand must stay disconnected across a restart, while one
        // connected at stop must be reconnected by restart.
        client.disconnect();
        mController.pause().stop().restart();
        idle();
        assertFalse(client.isConnected());

        call("GooglePlayConnect");
        mController.stop();
        assertFalse(client.isConnected());
        mController.restart();
        idle();
        assertTrue(client.isConnected());
    }

    @Test
    public void destroyReleasesBilling() throws Exception {
        call("InAppBillingInit", "key");
        mController.pause().stop().destroy();

        // One unbound connection: the billing one released by onDestroy.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    // Test and storage

    @Test
    public void testEchoesTheText() throws Exception {
        call("Test", "hello");

        assertEquals(List.of("UnityNative.onMessage(hello)"), sent());
    }

    @Test
    public void pathsReportTheActivityDirs() throws Exception {
        call("GetInternalPath");
        call("GetExternalPath");

        assertEquals(List.of("UnityNative.onInternalPath(" + mBridge.getFilesDir().getAbsolutePath() + ")",
                "UnityNative.onExternalPath(" + mBridge.getExternalFilesDir(null).getAbsolutePath() + ")"), sent());
    }

    // AdMob

    @Test
    public void interstitialLoadsAfter20SecondsAndAgainAfterClosing() {
        mBridge.AdInterstitialInit("ad");
        // 19 seconds is short of the 20-second load delay, so the show below finds no ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        mBridge.AdInterstitialShow();

        assertTrue(sent().isEmpty());
        assertTrue(logged("Interstitial not show because is not loaded"));

        // The 20th second loads the ad, which is the only message so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("UnityNative.onAd(InterstitialLoaded)"), sent());

        mBridge.AdInterstitialShow();
        // Showing closes the ad, and after another 20 seconds a second load gives the second
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(logged("Interstitial show"));
        assertEquals(2, sent().size());
    }

    // Google Play

    @Test
    public void connectWithoutPlayServicesIsUnavailable() throws Exception {
        // Without the Play services package both the connect and the screen request report
        // Unavailable, and no screen starts.
        shadowOf(mApp.getPackageManager()).removePackage("com.google.android.gms");
        call("GooglePlayConnect");
        call("ShowAchievements");

        assertEquals(List.of("UnityNative.onGooglePlay(Unavailable)", "UnityNative.onGooglePlay(Unavailable)"), sent());
        assertEquals(null, shadowOf(mBridge).getNextStartedActivity());
    }

    @Test
    public void connectReportsConnectedThenAchievementsLoaded() throws Exception {
        call("GooglePlayConnect");

        assertEquals(List.of("UnityNative.onGooglePlay(Connected)", "UnityNative.onGooglePlay(AchievementsLoaded)"), sent());
        assertEquals(2, AchievementData.mList.size());
    }

    @Test
    public void signInResolutionReconnectsOrReportsDisconnected() throws Exception {
        call("GooglePlayConnect");
        GoogleApiClient client = mBridge.GetGooglePlay().mClient;
        client.disconnect();

        // 901 is the sign-in resolution's request: RESULT_OK reconnects the client, and a cancel
        // reports Disconnected as the last message.
        shadowOf(mBridge).callOnActivityResult(901, Activity.RESULT_OK, null);
        idle();
        assertTrue(client.isConnected());

        shadowOf(mBridge).callOnActivityResult(901, Activity.RESULT_CANCELED, null);
        assertEquals("UnityNative.onGooglePlay(Disconnected)", sent().get(sent().size() - 1));
    }

    @Test
    public void screensStartForResult() throws Exception {
        call("GooglePlayConnect");
        call("ShowLeaderboards");
        call("ShowLeaderboard", "best");
        call("ShowAchievements");

        ShadowActivity activity = shadowOf(mBridge);
        // The test names the screens in reverse call order, so the first one taken is
        // ShowAchievements.
        ShadowActivity.IntentForResult achievements = activity.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult one = activity.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult all = activity.getNextStartedActivityForResult();

        assertEquals(1002, all.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", all.intent.getAction());
        assertEquals(1002, one.requestCode);
        assertEquals("best", one.intent.getStringExtra("leaderboard"));
        assertEquals(1001, achievements.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());
    }

    @Test
    public void submittedScoreLoadsBack() throws Exception {
        call("GooglePlayConnect");
        call("LoadScore", "best");
        // Before any submit the score is unknown, so no "Score loaded" line appears at all.
        assertFalse(ShadowLog.getLogsForTag("UnityNative").stream().anyMatch(item -> item.msg.startsWith("Score loaded")));

        call("SubmitScore", "best", "120");
        call("LoadScore", "best");
        assertTrue(logged("Score loaded: 120"));
    }

    // Achievements

    @Test
    public void revealAchievement() throws Exception {
        call("GooglePlayConnect");
        call("RevealAchievement", "collector");

        assertTrue(logged("Achievement revealed"));
    }

    @Test
    public void submitAchievementsSendsEachTargetOneRequestAtATime() throws Exception {
        call("GooglePlayConnect");
        call("SetAchievement", "level_up", "3");
        call("SetAchievement", "collector", "2");
        // SetAchievement only records targets; nothing reaches the server until a submit.
        assertEquals(0, serverSteps("level_up"));

        mBridge.SubmitAchievements();
        // One task sends level_up's 3 steps; collector's 2 follow only when the rest of the chain
        // runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(3, serverSteps("level_up"));
        assertEquals(0, serverSteps("collector"));

        idle();
        assertEquals(2, serverSteps("collector"));
    }

    @Test
    public void submitAchievementSendsAtOnceAndIgnoresUnknownIds() throws Exception {
        call("GooglePlayConnect");
        call("SubmitAchievement", "level_up", "4");
        // An id that the server did not report is neither sent nor stored, whether submitted
        // directly or set as a target.
        call("SubmitAchievement", "unknown", "4");
        call("SetAchievement", "unknown", "4");
        call("SubmitAchievements");

        assertEquals(4, serverSteps("level_up"));
        assertFalse(mApp.getSharedPreferences("achievements", 0).contains("unknown"));
    }

    @Test
    public void sameTargetTwiceDoesNotStopLaterSubmits() throws Exception {
        call("GooglePlayConnect");
        call("SubmitAchievement", "level_up", "2");
        // With AchievementData's increment being target less counted steps, 2 then 2 sends 2 and
        // 0, and the 0 must not stop the 5, which sends 3 for 5 in all.
        call("SubmitAchievement", "level_up", "2");
        call("SubmitAchievement", "level_up", "5");

        assertEquals(5, serverSteps("level_up"));
    }

    @Test
    public void incrementNotTakenIsSentByTheNextChain() throws Exception {
        call("GooglePlayConnect");
        mBridge.SubmitAchievement("level_up", "3");
        // Stopping before the queued submit runs leaves the server at 0, and the next
        // SubmitAchievements sends the 3 steps.
        mController.stop();
        idle();
        assertEquals(0, serverSteps("level_up"));

        call("SubmitAchievements");
        assertEquals(3, serverSteps("level_up"));
    }

    // In-app billing

    @Test
    public void initReportsReadyOnceWithTheStoreAndUnavailableWithout() throws Exception {
        call("InAppBillingInit", "key");
        call("InAppBillingInit", "key");
        assertEquals(List.of("UnityNative.onInAppBilling(Ready)"), sent());

        // A new bridge with no billing binder; the log still holds the first Ready, so Unavailable
        // is the second message.
        mBridge = UnityHost.start(null).get();
        call("InAppBillingInit", "key");
        assertEquals("UnityNative.onInAppBilling(Unavailable)", sent().get(1));
    }

    @Test
    public void refreshReportsRegisteredProductsTheStoreHas() throws Exception {
        call("InAppBillingInit", "key");
        call("RegisterProduct", "coins_100");
        call("RegisterProduct", "coins_100");
        call("RegisterProduct", "missing");
        // Two registrations of coins_100 and the unsold "missing" give one Product message, with
        // the price from the console data.
        call("RefreshProducts");

        assertEquals(List.of("UnityNative.onInAppBilling(Ready)", "UnityNative.onInAppBilling(Product|coins_100|$0.99)"), sent());
    }

    @Test
    public void unpaidPurchaseFailsAndNothingIsConsumed() throws Exception {
        call("InAppBillingInit", "key");
        // The unpaid store's screen comes back cancelled, and since nothing is owned the consume
        // fails too.
        call("Purchase", "coins_100");
        call("Consume", "coins_100");

        assertEquals(List.of("UnityNative.onInAppBilling(Ready)", "UnityNative.onInAppBilling(PurchaseFailed|coins_100)",
                "UnityNative.onInAppBilling(ConsumeFailed|coins_100)"), sent());
    }

    @Test
    public void paidPurchaseThatDoesNotVerifyIsRefused() throws Exception {
        // The paid purchase carries an empty signature and the key is not a real key, so
        // verification fails: the purchase is refused, no Owned message appears, and Consume finds
        // nothing to spend.
        mStore.mPaid = true;
        call("InAppBillingInit", "key");
        call("Purchase", "coins_100");
        call("RefreshProducts");
        call("Consume", "coins_100");

        assertEquals(List.of("UnityNative.onInAppBilling(Ready)", "UnityNative.onInAppBilling(PurchaseFailed|coins_100)",
                "UnityNative.onInAppBilling(ConsumeFailed|coins_100)"), sent());
    }

    @Test
    public void resultForAnotherRequestLeavesBillingAlone() throws Exception {
        call("InAppBillingInit", "key");
        // 1002 is not the purchase request code, so billing sends nothing.
        shadowOf(mBridge).callOnActivityResult(1002, Activity.RESULT_OK, new Intent());

        assertEquals(List.of("UnityNative.onInAppBilling(Ready)"), sent());
    }
}
