/*
 * Shared constants: the app title, reused as the log tag, and the push sender ID.
 */
package net.elveren;

public class Constants {
	public static final String APP_TITLE = "underforever";
	public static final String TAG = APP_TITLE;

	// GCM sender ID
	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
}
