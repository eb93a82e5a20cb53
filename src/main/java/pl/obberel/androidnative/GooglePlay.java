/*
 * Links Unity to Google Play Games through one GoogleApiClient for leaderboards, achievements and
 * snapshot save data, reporting status to the UnityNative object. Leaderboard and achievement
 * requests first go through IsConnected, which starts a connection when there is none; onConnected
 * then loads achievements into AchievementData once. Achievement progress is sent one increment at
 * a time: each increment's callback clears a shared in-flight flag and calls SubmitAchievements
 * for the next one. A failure with a resolution starts a resolution screen whose result returns
 * through AndroidNativeBridge.onActivityResult, and activity stop and start disconnect and
 * reconnect the client.
 */
package pl.obberel.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

public class GooglePlay implements GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks {

    // Constants

    protected static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult handles REQUEST_CODE_RESOLUTION
     * on its own and checks every other code for snapshot selection extras.
     */
    protected static final int REQUEST_ACHIEVEMENTS = 1001;
    protected static final int REQUEST_CODE_RESOLUTION = 901;
    protected static final int REQUEST_LEADERBOARDS = 1002;

    // Fields

    public GoogleApiClient mClient = null;
    public ConnectionResult mConnectionToResolve = null;

    // Private

    private boolean mLoaded = false;
    /**
     * True while an incrementImmediate call is in flight; SubmitAchievement reads it under the
     * lock and skips sending, so only one increment runs at a time.
     */
    private boolean mAchievementIncrementing = false;
    private final ReentrantLock mAchievementIncrementingLock = new ReentrantLock();

    /**
     * Name, description and payload used by the snapshot paths; onActivityResult replaces the
     * name, and LoadGameData fills mSnaphotData.
     */
    private String mSnaphotName = "snapshot";
    private String mSnaphotDescription = "1";
    private byte[] mSnaphotData = null;
    /**
     * Last open result; SaveGameData reuses it instead of opening again once it is set.
     */
    private Snapshots.OpenSnapshotResult mSnapshot = null;

    // Reconnect

    public boolean mReconnect = false;

    // Methods

    public void Connect () {
        // Check for Google Play services

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity) != ConnectionResult.SUCCESS) {
            // No client is built here, so mClient stays null, IsConnected returns false, and each
            // later IsConnected call repeats this check and message.
            Log.d("UnityNative", "Google Play services unavailable");
            UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Unavailable");
        }
        else {
            Log.d("UnityNative", "Google Play services available");

            // The client is built once and reused; Disconnect clears it, so the next Connect
            // builds a new one with the same callbacks.
            if (mClient == null) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(AndroidNativeBridge.mInstance);

                // setup all the API

                builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);

                // add the connection callbacks

                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);

                // build it
                mClient = builder.build();
            }

            // connect is asynchronous: the outcome arrives later in onConnected or
            // onConnectionFailed.
            mClient.connect();
        }
    }

    public void Disconnect () {
        if (mClient != null) {
            mClient.disconnect();
        }

        mClient = null;

        Log.d("UnityNative", "GooglePlay disconnected");
    }

    /**
     * Starts a connection as a side effect but reports only the current state, so while the
     * connect is pending it returns false and the caller's request is dropped, not queued.
     */
    public boolean IsConnected () {
        if (mClient == null) {
            Connect();
        }
        else if (!mClient.isConnected()) {
            mClient.connect();
        }

        // Connect() leaves no client when Google Play services are unavailable
        return mClient != null && mClient.isConnected();
    }

    // Leaderboards

    public void ShowLeaderboards () {
        if (IsConnected() == true) {
            // The screen is started from the bridge activity, so its result comes back through the
            // bridge's onActivityResult with REQUEST_LEADERBOARDS.
            AndroidNativeBridge.mInstance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(AndroidNativeBridge.mInstance.GetGooglePlay().mClient), REQUEST_LEADERBOARDS);
        }
    }

    public void ShowLeaderboard (String id) {
        if (IsConnected() == true) {
            AndroidNativeBridge.mInstance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mClient, id), REQUEST_LEADERBOARDS);
        }
    }

    public void SubmitScore (String id, int score) {
        if (IsConnected() == true) {
            Log.d("UnityNative", "Score submit: " + score);

            try {
                // The outcome arrives in this callback and is only logged; a null result or status
                // counts as not submitted.
                Games.Leaderboards.submitScoreImmediate(mClient, id, score).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.SubmitScoreResult res) {
                        if ( (res == null) || (res.getStatus() == null) || (res.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) ) {
                            Log.d("UnityNative", "Score not submitted");
                        }
                        else {
                            Log.d("UnityNative", "Score submitted");
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.d("UnityNative", "Score submit error: " + e.getMessage());
            }
        }
    }

    public void LoadScore (String leaderboardId) {
        if (IsConnected() == true) {

            try {
                // Loads the player's all-time public score; the value is only written to the log,
                // and Unity is not told.
                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mClient, leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult res) {
                        if (res != null) {
                            if (res.getScore() != null) {
                                if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                    Log.d("UnityNative", "Score loaded: " + res.getScore().getRawScore());
                                }
                            }
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.d("UnityNative", "Score load error: " + e.getMessage());
            }
        }
    }

    // Achievements

    public void ShowAchievements () {
        if (IsConnected() == true) {
            AndroidNativeBridge.mInstance.startActivityForResult(Games.Achievements.getAchievementsIntent(AndroidNativeBridge.mInstance.GetGooglePlay().mClient), REQUEST_ACHIEVEMENTS);
        }
    }

    /**
     * Records a new step target without sending anything, leaving it for SubmitAchievements; an id
     * that AchievementData.Get does not return is ignored. With a target of 7, 5 current steps and
     * 10 total, the log shows "(7/10)[2]".
     */
    public void SetAchievement (String id, int steps) {
        AchievementData ach = AchievementData.Get(id);

        if (ach != null) {
            ach.mSteps = steps;

            int steps2increment = ach.mSteps - ach.mCurrentSteps;

            Log.d("UnityNative", "Achievement set: " + id + " (" + ach.mSteps + "/" + ach.mTotalSteps + ")" + ((steps2increment != 0)? "[" + steps2increment + "]" : ""));
        }
    }

    public void SubmitAchievements () {
        // At most one increment is sent per call: the first achievement with a positive
        // GetIncrement is sent and the loop stops. IncrementAchievement's callback calls this
        // method again, so pending achievements go out one after another until none has a positive
        // increment or no request is started.
        for (AchievementData ach: AchievementData.mList) {
            // Increment

            int steps = ach.GetIncrement();

            if (steps > 0) {
                IncrementAchievement(ach.mId, steps);
                break;
            }
        }
    }

    public void SubmitAchievement (String id, int steps) {
        AchievementData ach = AchievementData.Get(id);

        if (ach != null) {
            ach.mSteps = steps;

            boolean ready = true;

            // The flag is read under the lock because the increment callback clears it; if a send
            // is in flight, the new target stays in mSteps for the SubmitAchievements pass that
            // callback runs.
            mAchievementIncrementingLock.lock();
            try {
                ready = !mAchievementIncrementing;
            }
            finally {
                mAchievementIncrementingLock.unlock();
            }

            if (ready) {
                int newsteps = ach.GetIncrement();

                if (newsteps > 0) {
                    IncrementAchievement(id, newsteps);
                }
            }
        }
    }

    private void IncrementAchievement (String id, int steps) {
        if (IsConnected() == true) {
            // Set before the request so that SubmitAchievement calls made meanwhile skip sending;
            // the callback and the exception path below both clear it.
            mAchievementIncrementing = true;

            try {
                Games.Achievements.incrementImmediate(mClient, id, steps).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult res) {
                        if (res != null) {
                            if (res.getStatus() != null) {
                                int status = res.getStatus().getStatusCode();

                                // An unlock is handled the same as STATUS_OK. Every other code marks
                                // the achievement as not incremented.
                                switch (status) {
                                    case GamesStatusCodes.STATUS_OK:
                                        AchievementData.SetIncremented(res.getAchievementId());
                                        break;
                                    case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED: {
                                        AchievementData.SetIncremented(res.getAchievementId());
                                        break;
                                    }
                                    case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED: {
                                        AchievementData.NotIncremented(res.getAchievementId());

                                        // Google Play Serwice Disconnected

                                        mClient.reconnect();
                                        break;
                                    }
                                    default: {
                                        AchievementData.NotIncremented(res.getAchievementId());
                                    }
                                }
                            }
                        }

                        // Cleared before SubmitAchievements so that the chained call, and any
                        // SubmitAchievement arriving now, can send the next increment.
                        mAchievementIncrementingLock.lock();
                        try {
                            mAchievementIncrementing = false;
                        }
                        finally {
                            mAchievementIncrementingLock.unlock();
                        }

                        SubmitAchievements();
                    }
                });
            }
            catch (Exception e) {
                // When the call throws, no callback will clear the flag, so it is cleared here;
                // the chain stops until the next SubmitAchievements or SubmitAchievement call.
                mAchievementIncrementingLock.lock();
                try {
                    mAchievementIncrementing = false;
                }
                finally {
                    mAchievementIncrementingLock.unlock();
                }

                Log.d("UnityNative", "Achievement increment error: " + e.getMessage());
            }
        }
    }

    public void RevealAchievement (String id) {
        if (IsConnected() == true) {
            try {
                // The reveal's outcome is only logged; Unity is not told whether it worked.
                Games.Achievements.revealImmediate(mClient, id).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult res) {
                        if (res != null) {
                            if (res.getStatus() != null) {
                                if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                    Log.d("UnityNative", "Achievement revealed");
                                }
                            }
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.d("UnityNative", "Achievement reveal error: " + e.getMessage());
            }
        }
    }

    public void LoadAchivements () {
        if (IsConnected() == true) {
            // Achievements are fetched once per GooglePlay instance; later connections just resend
            // AchievementsLoaded to Unity.
            if (mLoaded == true) {
                UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "AchievementsLoaded");
            }
            else {
                try {
                    // The true argument forces a reload from the server instead of the local
                    // cache.
                    Games.Achievements.load(mClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                        @Override
                        public void onResult(Achievements.LoadAchievementsResult res) {
                            if (res != null) {
                                if (res.getStatus() != null) {
                                    if (res.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {

                                        Iterator<Achievement> iterator = res.getAchievements().iterator();

                                        while (iterator.hasNext()) {
                                            Achievement ach = iterator.next();

                                            // Each achievement's current and total steps go into
                                            // AchievementData, which SetAchievement and the
                                            // increment path read through Get.
                                            AchievementData.Add(ach.getAchievementId(), ach.getCurrentSteps(), ach.getTotalSteps());
                                        }

                                        // mLoaded is set only on STATUS_OK, so a failed load is
                                        // tried again on the next connection.
                                        mLoaded = true;

                                        Log.d("UnityNative", "Achievements loaded");

                                        UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "AchievementsLoaded");
                                    }
                                }
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.d("UnityNative", "Achievements load error: " + e.getMessage());
                }
            }
        }
    }

    // Callbacks

    @Override
    public void onConnected (Bundle connectionHint) {
        Log.d("UnityNative", "GooglePlay connected");

        UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Connected");

        // After Connected is sent, achievements are loaded; Unity receives AchievementsLoaded once
        // AchievementData is filled.
        LoadAchivements();
    }

    // The connection to Google Play services was lost

    @Override
    public void onConnectionSuspended (int cause) {
        Log.d("UnityNative", "GooglePlay suspended");

        UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
    }

    @Override
    public void onConnectionFailed (ConnectionResult result) {
        // setup resolvion

        if (result.hasResolution()) {
           try {
                // The resolution screen's result returns with REQUEST_CODE_RESOLUTION through the
                // bridge to onActivityResult, which connects again on RESULT_OK.
                result.startResolutionForResult(AndroidNativeBridge.mInstance, REQUEST_CODE_RESOLUTION);
           }
           catch (IntentSender.SendIntentException e) {
                Log.d("UnityNative", "GooglePlay onConnectionFailed: " + e.getMessage());
            }
        }
        else {
            // With no resolution available, Unity is told the connection is gone.
            UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
        }

        // Separately from the resolution above, SERVICE_VERSION_UPDATE_REQUIRED also asks the client
        // to reconnect.
        if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            mClient.reconnect();
        }

        // The log ends with 1 or 0 for whether a resolution was available.
        Log.d("UnityNative", "GooglePlay connection failed: " + result.getErrorCode() + "|" + (result.hasResolution()?"1":"0"));
    }

    // Snapshots

    private void LoadGameData() {
        // The open call blocks on await, so it runs on an AsyncTask background thread; passing
        // true creates the snapshot when no snapshot of that name exists.
        AsyncTask<Void, Void, Integer> taskOpen = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground (Void... params) {
                // The open result is kept in mSnapshot, so a later SaveGameData writes to this
                // same snapshot.
                mSnapshot = Games.Snapshots.open(mClient, mSnaphotName, true).await();

                if (mSnapshot.getStatus().isSuccess()) {
                    Snapshot snapshot = mSnapshot.getSnapshot();
                    try {
                        mSnaphotData = snapshot.getSnapshotContents().readFully();
                    } catch (IOException e) {
                        Log.e("UnityNative", "Error while reading Snapshot.", e);
                    }
                }
                else {
                    Log.d("UnityNative", "Error while loading: " + mSnapshot.getStatus().getStatusCode());
                }

                return mSnapshot.getStatus().getStatusCode();
            }

            @Override
            protected void onPostExecute (Integer status) {
            }

        };

        taskOpen.execute();
    }

    private void SaveGameData() {
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> taskOpen = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

            @Override
            protected Snapshots.OpenSnapshotResult doInBackground (Void... params) {
                // open the saved game using its name.

                if (mSnapshot == null) {
                    // A snapshot already opened by LoadGameData or an earlier save is reused
                    // instead of opened again.
                    mSnapshot = Games.Snapshots.open(mClient, mSnaphotName, true).await();
                }

                return mSnapshot;
            }

            @Override
            protected void onPostExecute (Snapshots.OpenSnapshotResult result) {
                // Conflict handling runs in onPostExecute, starting the retry count at 0.
                Snapshot snapshot = ProcessSnapshotOpenResult(result, 0);
                SaveSnapshot(snapshot);
            }
        };

        taskOpen.execute();
    }

    private Snapshot ProcessSnapshotOpenResult (Snapshots.OpenSnapshotResult result, int retryCount) {
        // The count rises before the check below, so a chain of conflicts gets at most three
        // resolveConflict calls: counts 1 and 2 recurse, and at 3 the method logs and returns
        // null.
        retryCount++;

        int status = result.getStatus().getStatusCode();
        Log.d("UnityNative", "Save Result status: " + status);

        Snapshot restData = null;

        // Any status other than OK, contents unavailable or conflict leaves restData null, which
        // makes SaveSnapshot skip the write.
        if (status == GamesStatusCodes.STATUS_OK) {
            restData = result.getSnapshot();
        }
        else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE){
            // Unavailable contents are handled the same as STATUS_OK.
            restData = result.getSnapshot();
        }
        else {
            if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                // we have a conflict... try to fix it!

                Snapshot snapshot = result.getSnapshot();
                Snapshot conflictSnapshot = result.getConflictingSnapshot();

                // Resolve between conflicts by selecting the newest of the conflicting snapshots.

                Snapshot resolvedSnapshot = snapshot;

                // Keeps the snapshot with the later modification time; on equal times the one
                // opened first wins.
                if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                    resolvedSnapshot = conflictSnapshot;
                }

                // await blocks until the chosen snapshot is applied; its result can itself be
                // another conflict, hence the recursive check.
                Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mClient, result.getConflictId(), resolvedSnapshot).await();

                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                    // recursively attempt again
                    return ProcessSnapshotOpenResult(resolveResult, retryCount);
                }

                // Failed, log error
                Log.d("UnityNative", "Could not resolve snapshot conflicts");
            }
        }

        return restData;
    }

    private void SaveSnapshot (Snapshot snapshot) {
        // A null snapshot, from a failed open or an unresolved conflict, means nothing is written.
        if (snapshot != null) {
            // Set the data payload for the snapshot

            snapshot.getSnapshotContents().writeBytes(mSnaphotData);

            // Create the change operation
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(mSnaphotDescription).build();

            // The payload and description are committed together and the snapshot is closed.
            Games.Snapshots.commitAndClose(mClient, snapshot, metadataChange);
        }
    }

    // Reconnect

    public void onStart() {
        // Only a client that was connected when onStop ran is reconnected; onStop sets mReconnect.
        if (mClient != null) {
            if (mReconnect == true) {
                Log.d("UnityNative", "Reconnection on start");
                mClient.connect();
            }
        }
    }

    public void onStop () {
        if (mClient != null) {
            // The connected state is saved before disconnecting, because disconnect clears it.
            mReconnect = mClient.isConnected();

            mClient.disconnect();
        }
    }

    public void onActivityResult (int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            Log.d("UnityNative", "Request code resolution: " + responseCode);

            if (responseCode == Activity.RESULT_OK) {
                // connect is skipped when the client is already connecting or connected, so a
                // resolution result does not start a second attempt.
                if ( (mClient.isConnecting() == false) && (mClient.isConnected() == false) ) {
                    // The user resolved the problem, connect again

                    mClient.connect();
                }
            }
            else {
                // A cancelled or failed resolution is reported to Unity as a disconnect.
                UnityPlayer.UnitySendMessage("UnityNative", "onGooglePlay", "Disconnected");
            }
        }
        else {
            // Every other request code, including the leaderboard and achievement screens, is
            // checked for snapshot selection extras.
            if (intent != null) {
                if (intent.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {
                    // load existing snapshot
                    SnapshotMetadata snapshotMetadata = intent.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
                    // The chosen snapshot's unique name becomes the name the save and load paths
                    // open.
                    mSnaphotName = snapshotMetadata.getUniqueName();
                }
                else if (intent.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {
                    // create new snapshot

                    BigInteger nextRandomNumber = new BigInteger(281, new Random());

                    // A new snapshot's name is a random 281-bit number written in base 13 after
                    // the "snapshot-" prefix.
                    String randomName = nextRandomNumber.toString(13);

                    mSnaphotName = "snapshot-" + randomName;
                }
            }
        }
    }
}
