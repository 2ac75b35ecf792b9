/*
 * Drives one Robolectric-built app by reflection. The constructor finds the plug-in package from
 * the manifest's service, launch() builds the launcher activity, and call()/callFromGame() invoke
 * plug-in classes by short name. push() and settle() deliver a GCM broadcast and run the
 * IntentService it starts. The static keyboard helpers find the EditText of the latest dialog and
 * feed it input through an InputConnection. Work posted to the main looper runs only when idle()
 * or settle() is called, so tests call them before inspecting state.
 */
package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts around one app, the one whose manifest Robolectric was given: Android's, the
 * game's (calls to the plug-in's static methods, as Unity's scripts make them), the player's and
 * the GCM service's. Each goes through the app's own manifest and classes.
 */
public class App {

    public final Application application = RuntimeEnvironment.getApplication();
    public final String packageName = application.getPackageName();
    /** The plug-in's package: the one that holds the app's GCMIntentService. */
    public final String plugin;
    public ActivityController<? extends Activity> main;

    public App() throws Exception {
        // The first service the manifest lists is taken as the app's GCM service.
        String service = application.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES).services[0].name;
        // Only the package is kept: call() prefixes it to short names, so plugin "net.taldebex"
        // turns "GCMManager" into net.taldebex.GCMManager.
        plugin = Class.forName(service).getPackage().getName();
    }

    /** Android launches the manifest's launcher activity and delivers what its start sent. */
    public Activity launch() throws Exception {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(packageName);
        // The class is loaded by name because each app's MainActivity lives in its own package;
        // setup() takes it through create, start and resume, so onCreate's registration broadcast
        // is already queued.
        main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // Delivers that broadcast and runs the service it starts, so the registration id is stored
        // before launch returns.
        settle();
        return main.get();
    }

    /** Calls a public method of a plug-in class: static, or of its getInstance() when it has one. */
    public Object call(String className, String method, Object... args) throws Exception {
        Class<?> cls = Class.forName(plugin + "." + className);
        // Only GCMManager is treated as a singleton; every other class gets a null target, so its
        // methods must be static.
        Object target = className.equals("GCMManager") ? cls.getMethod("getInstance").invoke(null) : null;
        // Matches by name and argument count only, not by parameter types.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // An exception thrown by the method arrives wrapped in InvocationTargetException,
                // which PluginTest unwraps.
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Calls as call does, from the game's own thread, as Unity's scripts do: what the call posts waits for the UI thread. */
    public Object callFromGame(String className, String method, Object... args) throws Exception {
        // One slot, written by the lambda, holding either the return value or the exception
        // thrown.
        Object[] result = new Object[1];
        Thread game = new Thread(() -> {
            try {
                result[0] = call(className, method, args);
            } catch (Exception e) {
                result[0] = e;
            }
        });
        game.start();
        // join waits only for the call itself; anything it posted to the main looper stays queued
        // until idle() runs it.
        game.join();
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return result[0];
    }

    /** Adds a GCMManager.IStatusListener that hands each status to the consumer. */
    public void addListener(Consumer<Boolean> consumer) throws Exception {
        Class<?> type = Class.forName(plugin + ".GCMManager$IStatusListener");
        // Every invocation on the proxy reaches the lambda, which passes its first argument on as
        // the status, e.g. true after a registration.
        call("GCMManager", "addListener", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    consumer.accept((Boolean) args[0]);
                    return null;
                }));
    }

    /** What Java handed to the game through UnityPlayer.UnitySendMessage. */
    public static String handedToGame() {
        StringBuilder handed = new StringBuilder();
        // The UnityPlayer stub logs under "Unity" as gameObject.method(message), so the result
        // reads e.g. "Main.OnPushToken(id)" plus a newline per message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            handed.append(item.msg).append('\n');
        }
        return handed.toString();
    }

    /** The field of the keyboard dialog that is showing. */
    public static EditText field() {
        return findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The player types, as the soft keyboard does: through the field's input connection. */
    public static void type(String text) {
        // With 1, the cursor ends after the inserted text; the input connection is the same path a
        // real keyboard uses.
        field().onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /** The action key that the field asks the soft keyboard for. */
    public static int askedAction() {
        EditorInfo info = new EditorInfo();
        field().onCreateInputConnection(info);
        // The mask drops flag bits and keeps only the action, so pressAction(askedAction())
        // presses exactly the key the field requested.
        return info.imeOptions & EditorInfo.IME_MASK_ACTION;
    }

    /** The player presses the soft keyboard's action key, which reports this action and no key event. */
    public static void pressAction(int action) {
        field().onCreateInputConnection(new EditorInfo()).performEditorAction(action);
        idle();
    }

    /** The player presses the back key while the keyboard shows. */
    public static void pressBack() {
        // dispatchKeyEventPreIme lets the view see back before the keyboard consumes it; only the
        // down event is sent.
        field().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The GCM service delivers a push with these extras to the app's package; shown notifications go first. */
    public void push(Bundle extras) throws Exception {
        // Clearing first means notification() finds only what this push creates; a push that shows
        // nothing yields null, not an older notification.
        manager().cancelAll();
        // Mirrors what the GCM service sends: the RECEIVE action addressed to the app's package,
        // with the package name as category for the receiver's filter.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(packageName).addCategory(packageName);
        application.sendBroadcast(message.putExtras(extras));
        settle();
    }

    /** Android delivers what was broadcast and runs each service that was started, until all is done. */
    public void settle() throws Exception {
        // The first idle delivers queued broadcasts; the GCM receiver answers by starting the
        // service, which Robolectric records rather than runs.
        idle();
        // Repeats until no started service remains; each idle() also delivers broadcasts the
        // service sent, such as a re-registration's answer, which may start it again.
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; idle()) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
            // IntentService's private worker looper; idling it runs onHandleIntent now, on the
            // test thread.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification shown, waiting a few seconds for one whose picture still loads; null when none shows. */
    public Notification notification() throws InterruptedException {
        // Polls at most 300 times 10 ms, about 3 s, idling the main looper so a notification
        // posted once a picture loads can appear; a push that shows nothing always costs the full
        // wait.
        for (int i = 0; i < 300 && shadowOf(manager()).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        List<Notification> shown = shadowOf(manager()).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private NotificationManager manager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The title view of a notification on the custom layout "push", as the status bar shows it. */
    public TextView pushTitle(Notification notification) {
        View shown = notification.contentView.apply(application, new FrameLayout(application));
        // Looked up by name in the app's resources, since this code has no R class of the app.
        return shown.findViewById(application.getResources().getIdentifier("push_title", "id", packageName));
    }

    /** The player taps the notification: Android hands its intent to the live MainActivity. */
    public Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent only records an activity start; main must already be set by
        // launch().
        notification.contentIntent.send();
        // newIntent runs onNewIntent, whose setIntent makes getIntent return the tapped
        // notification's intent.
        main.newIntent(shadowOf(application).getNextStartedActivity());
        return main.get().getIntent();
    }
}
