package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Play Games services (the Play Games server is not rebuilt): its APIs keep their
 * records on the device, in the app's preferences.
 */
public final class Games {

    public static final Object API = "Games.API";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();
}
