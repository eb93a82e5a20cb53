/*
 * Lacks the state and type that Play services' Achievement reports.
 */
package com.google.android.gms.games.achievement;

/** Stand-in for Play Games services' Achievement: its id and steps. */
public class Achievement {

    private final String mId;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String id, int currentSteps, int totalSteps) {
        mId = id;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
