/*
 * Receives push-messaging callbacks and turns incoming messages into system notifications. On
 * registration the token is handed to the UI thread, where it is stored on MainActivity, announced
 * to GCMManager listeners and passed to the running activity if there is one. onMessage forwards
 * the message extras to showNotification. That method reads a numeric "type" extra, builds a
 * PendingIntent that reopens MainActivity with the remaining extras, and hands off to one of four
 * builder methods. Every builder posts with notification id 0, so each new push replaces the one
 * showing, and a type outside 0 to 3 posts nothing.
 */
package net.elveren;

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

import net.elveren.underforever.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Passes the configured sender ID to the base service, which uses it when registering this
     * device.
     */
    public GCMIntentService() {
        super(Constants.GCM_SENDER);
    }

    /**
     * Bound to the looper of the thread that constructs the service, which for an Android service
     * is the main thread; the base service runs its callbacks on a worker thread, so this handler
     * is how onRegistered reaches the UI thread.
     */
    private Handler handler = new Handler();
    @Override
    protected void onRegistered(Context context, final String registrationId) {

        handler.post(new Runnable(){
            @Override    public void run() { // UI 쓰레드를 위해
                // The token is stored statically first, so it is kept even when no activity
                // instance exists and the call to the activity below is skipped.
                MainActivity.mInitPushToken = registrationId;
                // Listeners are told registration succeeded before the activity gets the token;
                // notifyAllListeners posts again, so the listeners actually run on a later pass of
                // this looper.
                GCMManager.getInstance().notifyAllListeners(true);
                if (MainActivity.get() != null) {
                    Log.d(Constants.TAG, "registrationId = " + registrationId);
                    MainActivity.get().handlePushToken(registrationId);
                }
            }
        });
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    private void showWindowAlert(Context context, Bundle extras) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Any exception from parsing or building the notification, such as a missing or
        // non-numeric "type" extra, is logged as a warning instead of escaping the service.
        try {
            showNotification(context, intent.getExtras());
        }catch (Exception e) {
            Log.w(Constants.TAG, e);
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * "type" must parse as an integer or parseInt throws. Example: type "3" with a title and data
     * posts a big-text notification whose tap reopens MainActivity with the other extras.
     */
    public void showNotification(final Context context, Bundle extras) {
        // The drawable named app_icon is looked up by name at run time; it serves as the small
        // icon, the large-icon source and, for type 1, the custom layout's image.
        final int icon = context.getApplicationContext().getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        int type = Integer.parseInt(extras.getString("type"));
        final String title = extras.getString("title");
        final String message = extras.getString("data");

        Intent intent = new Intent(context, MainActivity.class); // activity to be launched on click of notification
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of the task instead
        // of stacking a new copy; that instance receives the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Copies every extra except the three control keys, compared case-insensitively, onto the
        // launch intent. getString returns null for a value that is not a String, so such keys
        // arrive as null extras.
        for (String key: extras.keySet()) {
            if(key.equalsIgnoreCase("type") || key.equalsIgnoreCase("title") || key.equalsIgnoreCase("data")) {
                continue;
            }
            String value = extras.getString(key);
            intent.putExtra(key, value); // 전달용 key-value 만듬.
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every push shares one PendingIntent, whose
        // extras are replaced by those of the newest message.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(type == 0) { // normally push
            notificationNormally(context, title, message, icon, pendingIntent);
        } else if(type == 1) { // with color font
            String color = extras.getString("color");
            // A "color" extra is parsed as a decimal RGB number and its top byte forced to 0xff
            // for full opacity: "16711680" (0xFF0000) becomes 0xFFFF0000, opaque red. Without the
            // extra the title is yellow.
            notificationWithColorFont(context, title, message, color != null ? 0xff << 24 | Integer.parseInt(color) : Color.YELLOW, icon, pendingIntent);
        } else if(type == 2) { // with big picture
            String imageURL = extras.getString("imageURL");
            // The image loader is initialised on every big-picture push with the service's
            // application context.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
            // The notification is posted only from onLoadingComplete, so if the image never loads,
            // no notification appears for this push.
            ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { // 이미지로드된 후 푸시
                    notificationWithBigPicture(context, title, message, icon, loadedImage, pendingIntent);
                }
            });
        } else if (type == 3) { // with big text
            notificationWithBigText(context, title, message, icon, pendingIntent);
        }
    }

    /**
     * Shows the title and message with the app icon as both the small and the large icon,
     * vibrates, plays the default notification sound and is cleared when tapped.
     */
    void notificationNormally(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);
        // DEFAULT_VIBRATE covers only vibration, so the sound is set separately on the next line.
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notiBuilder.build());
    }

    /**
     * Uses the layout named "push", found by name at run time, and fills its push_title,
     * push_message and push_icon views.
     */
    void notificationWithColorFont(Context context, String title, String message, Integer color, int icon, PendingIntent pendingIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
        int layoutID = getResources().getIdentifier("push", "layout", getPackageName());
        RemoteViews contentView = new RemoteViews(getPackageName(), layoutID);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setContent(contentView); // setting up the custom RemoteView
        int pushTitleID = getResources().getIdentifier("push_title", "id", getPackageName());
        int pushMessageID = getResources().getIdentifier("push_message", "id", getPackageName());
        int pushIconID = getResources().getIdentifier("push_icon", "id", getPackageName());
        // The views are filled after the RemoteViews was handed to the builder; this still takes
        // effect because the builder holds the same object and build() comes after these setters.
        contentView.setTextViewText(pushTitleID, title);
        contentView.setTextViewText(pushMessageID, message);
        // The color is boxed, so a null leaves the layout's own title color.
        if(color != null) {
            contentView.setTextColor(pushTitleID, color);
        }
        contentView.setImageViewResource(pushIconID, icon);
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notiBuilder.build());
    }

    /**
     * The expanded style shows the whole message, with the app title from Constants.TAG as the
     * summary line.
     */
    void notificationWithBigText(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder notiBuilderBigText = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setLargeIcon(largeIconBitmap)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.setSummaryText(Constants.TAG);
        bts.setBigContentTitle(title);
        bts.bigText(message);
        notiBuilderBigText.setStyle(bts);
        notiBuilderBigText.setContentIntent(pendingIntent);
        notiBuilderBigText.setDefaults(Notification.DEFAULT_VIBRATE);
        notiBuilderBigText.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notiBuilderBigText.build());
    }

    /**
     * No large icon is set here; the loaded bitmap is the expanded picture and the message becomes
     * the summary line under it.
     */
    void notificationWithBigPicture(Context context, String title, String message, int icon, Bitmap banner, PendingIntent pendingIntent) {
        NotificationCompat.Builder notiBuilderBigPicture = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
        bps.setBigContentTitle(title);
        bps.setSummaryText(message);
        bps.bigPicture(banner);
        notiBuilderBigPicture.setStyle(bps);
        notiBuilderBigPicture.setContentIntent(pendingIntent);
        notiBuilderBigPicture.setDefaults(Notification.DEFAULT_VIBRATE);
        notiBuilderBigPicture.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notiBuilderBigPicture.build());
    }
}
