package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it holds the current activity, and
 * UnitySendMessage writes each message to the log under "UnitySendMessage" instead of handing it
 * to a game object.
 */
public class UnityPlayer {

    public static Activity currentActivity = null;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
    }
}
