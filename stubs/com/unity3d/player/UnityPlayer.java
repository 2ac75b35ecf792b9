/*
 * Stand-in for Unity's engine class, which no registry serves: it holds the running activity and
 * logs what Java hands to the game's scripts. It is not the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    static final String TAG = "Unity";

    /** The game's activity, set when it is created. */
    public static Activity currentActivity;

    /** Hands message to method of the game object; here it is only logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
