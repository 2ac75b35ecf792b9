/*
 * Stand-in for Unity's activity, which no registry serves: like the engine's, it becomes
 * UnityPlayer.currentActivity when it is created. It renders no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
