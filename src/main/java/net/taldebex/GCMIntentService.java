/*
 * Receives GCM callbacks and turns each incoming push into a system notification. onRegistered
 * hands the new registration id to the main thread, where it is stored on MainActivity and
 * announced through GCMManager's listeners. onMessage passes the message extras to
 * showNotification, which reads a numeric "type" and picks one of four builders: plain, coloured
 * title in a custom layout, big picture loaded by ImageLoader, or big text. Every builder posts
 * under notification id 0, so a new push replaces the one still showing, and each one opens
 * MainActivity with the remaining extras.
 */
package net.taldebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.taldebex.mafia.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Created with the service, so the Handler is bound to the looper of the thread that
	 * constructs it; runnables posted here run on that thread, not on the thread delivering
	 * onRegistered.
	 */
	private Handler handler = new Handler();

	public GCMIntentService() {
		super(Constants.GCM_SENDER);
	}

	/**
	 * Method called on device registred
	 **/
	@Override
	protected void onRegistered(Context context, final String registrationId) {
		// The static token is set whether or not an activity instance exists, while
		// handlePushToken runs only when MainActivity.get() is non-null. notifyAllListeners posts
		// once more, so listeners hear of the registration on a later turn of the same looper.
		handler.post(new Runnable() {
			public void run() {
				MainActivity.mInitPushToken = registrationId;
				GCMManager.getInstance().notifyAllListeners(true);
				if (MainActivity.get() != null) {
					Log.d(Constants.TAG, "registrationId = " + registrationId);
					MainActivity.get().handlePushToken(registrationId);
				}
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {}

	@Override
	protected void onError(Context context, String errorId) {}

	private void showWindowAlert(Context context, Bundle extras) {}

	/** Method called on Receiving a new message */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// An exception from a malformed push, such as a missing or non-numeric "type" or a "color"
		// that is not an integer, is logged here, and no notification is shown for that message.
		try {
			showNotification(context, intent.getExtras());
		}
		catch (Exception e) {
			Log.w(Constants.TAG, e);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	public void showNotification(final Context context, Bundle extras) {
		// The icon is looked up by resource name at run time, so a drawable named app_icon must
		// exist in this package; getIdentifier returns 0 otherwise.
		final int icon = context.getApplicationContext().getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
		// "type" must be a decimal integer; 0 to 3 pick a style, and any other value posts
		// nothing.
		int type = Integer.parseInt(extras.getString("type"));
		final String title = extras.getString("title");
		final String message = extras.getString("data");

		final Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Each extra other than the three already read is copied into the launch intent as a
		// string, so payload fields reach MainActivity when the notification is tapped.
		for (String key : extras.keySet()) {
			if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("title") || key.equalsIgnoreCase("data"))
				continue;

			String value = extras.getString(key);
			intent.putExtra(key, value);
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, pushes share one PendingIntent and each one
		// replaces its extras, so a tap delivers the extras of the latest push.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (type == 0) { // 일반 푸시
			notificationNormally(context, title, message, icon, pendingIntent);
		}
		else if (type == 1) { // 폰트 컬러변경, default 노랑
			String colorSt = extras.getString("color");
			// "color" is the decimal form of an RGB value, and alpha is forced opaque. For
			// example, "16711680" (0xFF0000) becomes 0xFFFF0000, which is red. Without "color",
			// the colour is yellow.
			final Integer color = colorSt != null ? 0xff000000 | Integer.parseInt(colorSt) : Color.YELLOW;
			notificationWithColorFont(context, title, message, color, icon, pendingIntent);
		}
		else if (type == 2) { // 큰 그림 가능
			final String imageURL = extras.getString("imageURL");
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
			ImageLoader.getInstance().init(config);
			// The notification is posted only from onLoadingComplete, after showNotification has
			// returned; the other listener callbacks are left empty, so if the image does not
			// load, nothing is shown.
			ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					notificationWithBigPicture(context, title, message, icon, loadedImage, pendingIntent);
				}
			});
		}
		else if (type == 3) { // 긴 메시지 가능
			notificationWithBigText(context, title, message, icon, pendingIntent);
		}
	}

	/** 일반적인 푸쉬 */
	void notificationNormally(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(icon).setLargeIcon(largeIcon)
				.setTicker(title).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, builder.build());
	}

	/** 폰트에 색을 칠해서 푸시 */
	void notificationWithColorFont(Context context, String title, String message, Integer messageColor, int icon, PendingIntent pendingIntent) {
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		// notification 뷰를 만들기 위해서 push 레이아웃을 가져온다.
		int layoutID = getResources().getIdentifier("push", "layout", getPackageName());
		// The body comes from the app's "push" layout, found by name, which must contain views
		// with the ids push_title, push_message and push_icon.
		RemoteViews contentView = new RemoteViews(getPackageName(), layoutID);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(icon).setLargeIcon(largeIcon)
				.setTicker(title).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).setContent(contentView);

		/***
		 * notification xml 항목을 setting을 한다.
		 */
		int pushTitleID = getResources().getIdentifier("push_title", "id", getPackageName());
		int pushMessageID = getResources().getIdentifier("push_message", "id", getPackageName());
		int pushIconID = getResources().getIdentifier("push_icon", "id", getPackageName());
		contentView.setTextViewText(pushTitleID, title);
		contentView.setTextViewText(pushMessageID, message);
		// Only the title view takes the colour; the message keeps the text colour of the layout.
		if (messageColor != null)
			contentView.setTextColor(pushTitleID, messageColor);
		contentView.setImageViewResource(pushIconID, icon);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, builder.build());
	}

	void notificationWithBigText(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon).setLargeIcon(largeIcon).setTicker(title)
				.setContentTitle(title).setContentText(message).setAutoCancel(true);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// Expanded, the notification shows the app title from Constants as its summary line and
		// the whole message as big text.
		bigTextStyle.setSummaryText(Constants.APP_TITLE);
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(message);
		builder.setStyle(bigTextStyle);

		builder.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, builder.build());
	}

	/** 큰 그림넣은 푸쉬 */
	void notificationWithBigPicture(Context context, String title, String message, int icon, Bitmap banner, PendingIntent pendingIntent) {
		// Unlike the other builders, this one sets no large icon; the downloaded bitmap is the
		// expanded picture, and the message doubles as its summary line.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(title).setContentTitle(title)
				.setContentText(message).setAutoCancel(true);

		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.setBigContentTitle(title);
		bigPictureStyle.setSummaryText(message);
		bigPictureStyle.bigPicture(banner);
		builder.setStyle(bigPictureStyle);

		builder.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, builder.build());
	}

}
