/*
 * Launches the app and prints what it is and what the game was handed. If -Dtext is given, it
 * opens the keyboard, types the text and submits it. Then it delivers each -Dpush entry, describes
 * the notification shown, taps it and prints the extras MainActivity receives.
 */
package plugin;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of one app (README), not a test: Android (Robolectric) launches its MainActivity, and
 * this plays the game, the player and the GCM service with what the command line gives
 * (-Dtext=..., -Dpush=key=value&amp;...;...), printing what the game and the player see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Robolectric reports each broadcast's receivers on stderr; only what the app shows is printed.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        App app = new App();
        Activity activity = app.launch();
        System.out.println(activity.getTitle() + ": Android launched " + activity.getClass().getName()
                + "; it is MainActivity.get(): " + (activity == activity.getClass().getMethod("get").invoke(null))
                + "; it is UnityPlayer.currentActivity: " + (activity == UnityPlayer.currentActivity));
        // print, not println: handedToGame already ends each message with a newline.
        System.out.print("The game was handed: " + App.handedToGame());

        String text = System.getProperty("text");
        if (text != null) {
            app.call("TouchKeyboard", "open", false);
            System.out.println("Keyboard open: isVisible() = " + app.call("TouchKeyboard", "isVisible"));
            App.type(text);
            System.out.println("Typed \"" + text + "\": getText() = \"" + app.call("TouchKeyboard", "getText") + "\"");
            // Submits with the action the field asked for, as the player would.
            App.pressAction(App.askedAction());
            System.out.println("Pressed the action key: isDone() = " + app.call("TouchKeyboard", "isDone")
                    + ", isCanceled() = " + app.call("TouchKeyboard", "isCanceled")
                    + ", getFinalText() = \"" + app.call("TouchKeyboard", "getFinalText")
                    + "\", isVisible() = " + app.call("TouchKeyboard", "isVisible"));
        }

        String pushes = System.getProperty("push");
        // Pushes are split on ';', e.g. -Dpush="type=0&title=A;type=3&title=B" gives two; without
        // the property none are sent.
        for (String push : pushes == null ? new String[0] : pushes.split(";")) {
            Bundle extras = new Bundle();
            for (String pair : push.trim().split("&")) {
                // Limit 2 keeps any further '=' in the value, e.g. in a URL query; a pair without
                // '=' gets an empty value.
                String[] keyValue = pair.split("=", 2);
                extras.putString(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            app.push(extras);
            System.out.println("Push " + push.trim() + ": " + shown(app, app.notification()));
        }
    }

    private static String shown(App app, Notification notification) throws Exception {
        if (notification == null) {
            return "no notification";
        }
        Bundle extras = notification.extras;
        String shown = "notification \"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
        // Holds the style's class name, e.g. android.app.Notification$BigTextStyle, hence the
        // endsWith checks.
        String template = extras.getString(Notification.EXTRA_TEMPLATE);
        // A content view marks the custom "push" layout, type 1 in PluginTest, and is checked
        // before the styles.
        if (notification.contentView != null) {
            shown += ", layout push, title colour " + String.format("#%08X", app.pushTitle(notification).getCurrentTextColor());
        } else if (template != null && template.endsWith("BigTextStyle")) {
            shown += ", big text \"" + extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + "\" with summary \""
                    + extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) + "\"";
        } else if (template != null && template.endsWith("BigPictureStyle")) {
            Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
            shown += ", big picture " + picture.getWidth() + "x" + picture.getHeight();
        } else {
            shown += ", plain";
        }
        // getExtras is null when the tapped intent carries no extras.
        Bundle carried = app.tap(notification).getExtras();
        return shown + "; tapped, MainActivity gets " + (carried == null ? "no extras" : carried);
    }
}
