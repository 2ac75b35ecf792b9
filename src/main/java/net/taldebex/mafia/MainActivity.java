/*
 * Runs the Unity game and hands it the push token. onCreate sets the static instance, forwards any
 * token saved before creation, and only then asks GCMManager to register.
 */
package net.taldebex.mafia;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.taldebex.GCMManager;

/**
 * The game's activity: Unity runs in it, and it hands the push token to the game's scripts.
 */
public class MainActivity extends UnityPlayerActivity {
	/** The last push token, kept even when it arrives before the activity lives. */
	public static String mInitPushToken;
	private static MainActivity instance;

	/** The live activity, or null. */
	public static MainActivity get() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (mInitPushToken != null) {
			handlePushToken(mInitPushToken);
		}
		GCMManager.getInstance().register(this, false);
	}

	/** A tapped notification reuses the activity; its intent carries the push's extras. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent keeps returning the launch intent, and the tapped push's
		// extras never reach the game.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Clears the field only if no newer activity has replaced this one in the meantime.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void handlePushToken(String token) {
		// Goes to the script method OnPushToken on the game object named Main.
		UnityPlayer.UnitySendMessage("Main", "OnPushToken", token);
	}
}
