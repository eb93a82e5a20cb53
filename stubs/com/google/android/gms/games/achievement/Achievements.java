package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.PlayConsole;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games services' achievements: those of play-console.txt, with the steps that
 * the server has counted for each.
 */
public class Achievements {

    public static class LoadAchievementsResult extends Result {
        private final List<Achievement> mAchievements;

        LoadAchievementsResult(List<Achievement> achievements) {
            super(GamesStatusCodes.STATUS_OK);
            mAchievements = achievements;
        }

        public List<Achievement> getAchievements() {
            return mAchievements;
        }
    }

    public static class UpdateAchievementResult extends Result {
        private final String mId;

        UpdateAchievementResult(int statusCode, String id) {
            super(statusCode);
            mId = id;
        }

        public String getAchievementId() {
            return mId;
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /**
     * Ignores forceReload and the connection state and always answers STATUS_OK, taking steps from
     * the device's preferences.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(() -> {
            SharedPreferences steps = steps(client);
            List<Achievement> achievements = new ArrayList<>();
            for (Map.Entry<String, String> entry : PlayConsole.read("achievement").entrySet()) {
                achievements.add(new Achievement(entry.getKey(), steps.getInt(entry.getKey(), 0), Integer.parseInt(entry.getValue())));
            }
            return new LoadAchievementsResult(achievements);
        });
    }

    /** Adds the steps up to the total; the increment that reaches the total unlocks it (3003). */
    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        return new PendingResult<>(() -> {
            String total = PlayConsole.read("achievement").get(id);
            if (!client.isConnected()) {
                return new UpdateAchievementResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, id);
            }
            if (total == null) {
                return new UpdateAchievementResult(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, id);
            }
            SharedPreferences steps = steps(client);
            int before = steps.getInt(id, 0);
            int after = Math.min(before + numSteps, Integer.parseInt(total));
            steps.edit().putInt(id, after).apply();
            boolean unlocked = before < after && after == Integer.parseInt(total);
            return new UpdateAchievementResult(unlocked ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK, id);
        });
    }

    /**
     * Records no revealed state, unlike Play services, and answers STATUS_OK for any id.
     */
    public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
        return new PendingResult<>(() -> new UpdateAchievementResult(GamesStatusCodes.STATUS_OK, id));
    }

    private static SharedPreferences steps(GoogleApiClient client) {
        return client.mContext.getSharedPreferences("achievements", Context.MODE_PRIVATE);
    }
}
