/*
 * Part of the small working replacement for Google's GCM client library (see GCMRegistrar):
 * the app's receiver of the GCM service's broadcasts, which hands each to the app's service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // Starts the service directly; Google's receiver takes a wake lock first.
        context.startService(intent);
    }

    /** The service that handles GCM's broadcasts: &lt;package&gt;.GCMIntentService unless overridden. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
