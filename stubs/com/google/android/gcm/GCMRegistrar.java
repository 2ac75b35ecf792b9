/*
 * Small working replacement for Google's GCM client library (com.google.android.gcm), which no
 * registry serves, written from this project's calls alone. Google's GCM service can't be had
 * either: register stands in for it and answers as the service does, with a REGISTRATION
 * broadcast to the app's package.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /** Held by the GCM service alone; the app's GCM receiver takes broadcasts only from it. */
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    private GCMRegistrar() {}

    /** Throws UnsupportedOperationException on a device older than GCM (API level 8). */
    public static void checkDevice(Context context) {
        // Google's checkDevice also throws when the com.google.android.gsf package is missing;
        // this stub checks only the API level.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("GCM needs API level 8, the device has " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Throws IllegalStateException unless the app declares the permission
     * &lt;package&gt;.permission.C2D_MESSAGE and has a receiver that only the GCM service may send to.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            packageManager.getPermissionInfo(permission, 0);
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The manifest of " + packageName + " lacks " + e.getMessage());
        }
        // Google's library also requires that such receivers handle the REGISTRATION and RECEIVE
        // broadcasts; here any receiver guarded by SEND passes.
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (PERMISSION_SEND.equals(receiver.permission)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("No receiver of " + packageName + " is guarded by " + PERMISSION_SEND);
    }

    /** The stored registration id, or "" when the app isn't registered. */
    public static String getRegistrationId(Context context) {
        // Google's library also returns "" when the app's version differs from the one stored with
        // the id; this stub stores no version.
        return preferences(context).getString(EXTRA_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(EXTRA_REGISTRATION_ID, registrationId).commit();
    }

    /** Whether the app has told its own server of the id; false until it does. */
    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    /**
     * Registers the app for pushes from the senders. Standing in for the GCM service, it answers
     * with a registration id made for this registration, broadcast to the app's package.
     */
    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        Intent answer = new Intent(ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName)
                .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(answer);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
