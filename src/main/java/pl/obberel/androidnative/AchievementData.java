package pl.obberel.androidnative;

import java.util.ArrayList;

/**
 * The achievements that the server reported after connecting, each with the target steps that the
 * game has set. GooglePlay sends the difference as increments.
 */
public class AchievementData {

    // Static List

    public static ArrayList<AchievementData> mList = new ArrayList<AchievementData>();

    // Fields

    public String mId = null;
    public int mSteps = 0;
    public int mCurrentSteps = 0;
    public int mTotalSteps = 0;

    // Private

    private int mIncrement = 0;

    // Methods

    /**
     * A later load of the same id updates its steps, so the list holds each achievement once and
     * keeps the target already set.
     */
    public static void Add (String id, int currentSteps, int totalSteps) {
        AchievementData ach = Get(id);

        if (ach == null) {
            ach = new AchievementData();
            ach.mId = id;
            ach.mSteps = currentSteps;
            mList.add(ach);
        }

        ach.mCurrentSteps = currentSteps;
        ach.mTotalSteps = totalSteps;
    }

    public static AchievementData Get (String id) {
        for (AchievementData ach: mList) {
            if (ach.mId.equals(id)) {
                return ach;
            }
        }

        return null;
    }

    /**
     * The steps still to send: the target less the steps already counted. It is remembered as the
     * increment that SetIncremented counts once the server takes it.
     */
    public int GetIncrement () {
        mIncrement = mSteps - mCurrentSteps;

        return mIncrement;
    }

    public static void SetIncremented (String id) {
        AchievementData ach = Get(id);

        if (ach != null) {
            ach.mCurrentSteps += ach.mIncrement;
            ach.mIncrement = 0;
        }
    }

    /**
     * The steps stay uncounted, so the next GetIncrement returns them again.
     */
    public static void NotIncremented (String id) {
        AchievementData ach = Get(id);

        if (ach != null) {
            ach.mIncrement = 0;
        }
    }
}
