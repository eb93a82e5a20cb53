package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

/** Stand-in for Play Games services' leaderboards: each keeps the best score submitted to it. */
public class Leaderboards {

    public static class SubmitScoreResult extends Result {
        SubmitScoreResult() {
            super(GamesStatusCodes.STATUS_OK);
        }
    }

    public static class LoadPlayerScoreResult extends Result {
        private final LeaderboardScore mScore;

        LoadPlayerScoreResult(LeaderboardScore score) {
            super(GamesStatusCodes.STATUS_OK);
            mScore = score;
        }

        public LeaderboardScore getScore() {
            return mScore;
        }
    }

    public static class LeaderboardScore {
        private final long mRawScore;

        LeaderboardScore(long rawScore) {
            mRawScore = rawScore;
        }

        public long getRawScore() {
            return mRawScore;
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", id);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
        return new PendingResult<>(() -> {
            SharedPreferences scores = scores(client);
            // Keeps the higher score for any id, whereas Play services may rank lower scores
            // better, by the leaderboard's setting.
            if (!scores.contains(id) || scores.getLong(id, 0) < score) {
                scores.edit().putLong(id, score).apply();
            }
            return new SubmitScoreResult();
        });
    }

    /** The player's best score on that leaderboard, or none before one is submitted. */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String id, int span, int collection) {
        // Ignores span and collection: one all-time best per id.
        return new PendingResult<>(() -> {
            SharedPreferences scores = scores(client);
            return new LoadPlayerScoreResult(scores.contains(id) ? new LeaderboardScore(scores.getLong(id, 0)) : null);
        });
    }

    private static SharedPreferences scores(GoogleApiClient client) {
        return client.mContext.getSharedPreferences("leaderboards", Context.MODE_PRIVATE);
    }
}
