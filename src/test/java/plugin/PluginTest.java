/*
 * Each test builds a fresh App and drives the plug-in as the game would: launch and registration,
 * the touch keyboard's submit and cancel paths, ids reported to the game and listeners, and each
 * push type turned into a notification. Registration counts are the REGISTRATION broadcasts
 * Robolectric recorded.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the plug-in gives its game, in the app whose manifest this surefire execution gave Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
    }

    @Test
    public void startMakesMainActivityTheGamesActivityAndRegisters() throws Exception {
        Activity activity = app.launch();

        // Reached by reflection because each app's MainActivity is a different class.
        assertSame(activity, activity.getClass().getMethod("get").invoke(null));
        assertSame(activity, UnityPlayer.currentActivity);
        // onCreate's register sent exactly one REGISTRATION broadcast.
        assertEquals(1, registrations());
        app.main.destroy();
        assertNull(activity.getClass().getMethod("get").invoke(null));
    }

    @Test
    public void keyboardSubmitsWithTheActionKeyAndCancelsWithBack() throws Exception {
        app.launch();
        app.call("TouchKeyboard", "open", false);
        assertEquals(true, app.call("TouchKeyboard", "isVisible"));
        App.type("hello");
        assertEquals("hello", app.call("TouchKeyboard", "getText"));
        // Pressing the action the field asked for submits: done, not canceled, and the typed text
        // becomes final.
        App.pressAction(App.askedAction());
        assertEquals(true, app.call("TouchKeyboard", "isDone"));
        assertEquals(false, app.call("TouchKeyboard", "isCanceled"));
        assertEquals("hello", app.call("TouchKeyboard", "getFinalText"));
        // KBView asks for Go, which the framework turns into Done; a keyboard that sends Go submits too.
        App.type("go");
        App.pressAction(EditorInfo.IME_ACTION_GO);
        assertEquals("go", app.call("TouchKeyboard", "getFinalText"));

        // close posts its dismissal; idle runs it before the next open, so the new dialog is the
        // latest one that field() finds.
        app.call("TouchKeyboard", "close");
        App.idle();
        app.call("TouchKeyboard", "open", false);
        App.type("bye");
        // Back before any action cancels: the dialog closes and getFinalText gives null rather
        // than "bye".
        App.pressBack();
        assertEquals(false, app.call("TouchKeyboard", "isVisible"));
        assertEquals(true, app.call("TouchKeyboard", "isDone"));
        assertEquals(true, app.call("TouchKeyboard", "isCanceled"));
        assertNull(app.call("TouchKeyboard", "getFinalText"));

        // From the game's thread: an open not yet shown is not done, a reopen keeps the new dialog, a close closes.
        app.callFromGame("TouchKeyboard", "open", false);
        assertEquals(false, app.call("TouchKeyboard", "isDone"));
        app.callFromGame("TouchKeyboard", "open", false);
        App.idle();
        assertEquals(true, app.call("TouchKeyboard", "isVisible"));
        app.call("TouchKeyboard", "close");
        App.idle();
        app.callFromGame("TouchKeyboard", "open", false);
        app.callFromGame("TouchKeyboard", "close");
        App.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, app.call("TouchKeyboard", "isCanceled"));
    }

    @Test
    public void registrationHandsTheNewIdToTheGameAndListeners() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        // Added before launch so it hears the registration started in onCreate.
        app.addListener(heard::add);
        Activity activity = app.launch();
        // The id that GCMBaseIntentService stored when the REGISTRATION broadcast arrived.
        String id = GCMRegistrar.getRegistrationId(activity);

        assertFalse(id.isEmpty());
        assertEquals(id, ReflectionHelpers.getStaticField(activity.getClass(), "mInitPushToken"));
        assertTrue(App.handedToGame().contains(id));
        assertEquals(List.of(true), heard);

        // With false while an id is held, no broadcast is sent, yet listeners hear true again.
        app.call("GCMManager", "register", activity, false);
        app.settle();
        assertEquals(1, registrations());
        assertEquals(List.of(true, true), heard);

        // True forces a new registration; the stub makes a fresh random id, so it differs from the
        // first.
        app.call("GCMManager", "register", activity, true);
        app.settle();
        assertEquals(2, registrations());
        assertNotEquals(id, GCMRegistrar.getRegistrationId(activity));

        String receiver = activity.getPackageManager().getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers[0].name;
        // With the first declared receiver removed, no receiver is guarded by the SEND permission,
        // so checkManifest throws.
        shadowOf(activity.getPackageManager()).removeReceiver(new ComponentName(app.packageName, receiver));
        try {
            app.call("GCMManager", "register", activity, true);
            throw new AssertionError("registered with no GCM receiver");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        // Still 2: the failing check ended the call before any broadcast.
        assertEquals(2, registrations());
    }

    @Test
    public void pushBecomesTheNotificationOfItsType() throws Exception {
        app.launch();
        // color is decimal: 16711680 is 0xFF0000, and the title shows 0xFFFF0000, opaque red.
        app.push(extras("type", "1", "title", "Hi", "data", "Hello", "color", "16711680", "room", "7"));
        Notification notification = app.notification();
        assertEquals("Hi", app.pushTitle(notification).getText().toString());
        assertEquals(0xFFFF0000, app.pushTitle(notification).getCurrentTextColor());
        Intent tapped = app.tap(notification);
        assertEquals("7", tapped.getStringExtra("room"));
        // The tap carries the push's data, such as room, but not the type that chose the layout.
        assertFalse(tapped.hasExtra("type"));

        app.push(extras("type", "0", "title", "Plain", "data", "Text"));
        assertEquals("Plain", app.notification().extras.getString(Notification.EXTRA_TITLE));

        app.push(extras("type", "3", "title", "Long", "data", "Long text"));
        notification = app.notification();
        assertEquals("Long text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The summary line is the app's label.
        assertEquals(app.application.getApplicationInfo().loadLabel(app.application.getPackageManager()),
                notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));

        File picture = folder.newFile("picture.png");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        app.push(extras("type", "2", "title", "Picture", "imageURL", "file://" + picture.getAbsolutePath()));
        notification = app.notification();
        assertNotNull(notification);
        assertEquals(8, notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class).getWidth());

        // A type that is not a number shows nothing; notification() waits its full ~3 s before
        // returning null.
        app.push(extras("type", "one", "title", "Malformed"));
        assertNull(app.notification());
    }

    private int registrations() {
        int count = 0;
        // Each recorded REGISTRATION broadcast is one answer from the stub's register.
        for (Intent broadcast : shadowOf(app.application).getBroadcastIntents()) {
            count += "com.google.android.c2dm.intent.REGISTRATION".equals(broadcast.getAction()) ? 1 : 0;
        }
        return count;
    }

    static Bundle extras(String... pairs) {
        Bundle extras = new Bundle();
        // Reads pairs as key, value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) {
            extras.putString(pairs[i], pairs[i + 1]);
        }
        return extras;
    }
}
