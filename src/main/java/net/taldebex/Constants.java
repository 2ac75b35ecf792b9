package net.taldebex;

public class Constants {

	/** 구글 프로젝트 번호 */
	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Log tag of GCMIntentService: the registration id, and a push message that cannot be shown.
	 */
	public static final String TAG = "codek";
	
	public static final String APP_TITLE = "pocketmafia";
}
