/*
 * Singleton that starts push registration and tells registered listeners when the device has a
 * registration ID. register checks the sender ID, the device and the manifest. If no ID is cached,
 * or force is set, it asks the registrar for a new one, and GCMIntentService.onRegistered notifies
 * the listeners later; otherwise it notifies them straight away.
 */
package net.elveren;

import android.content.Context;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class GCMManager {
	/* singleton */
	private static GCMManager instance = new GCMManager();
	public static GCMManager getInstance() {
		return instance;
	}

	public interface IStatusListener {
		void onStatusChanged(boolean isRegisted);
	}

	private ArrayList<IStatusListener> listeners;
	public void addListener(IStatusListener listener) {
		if(listeners == null) {
			listeners = new ArrayList<IStatusListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(IStatusListener listener) {
		if(listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * that has one, such as the main thread.
	 */
	void notifyAllListeners(final boolean registerd) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(listeners == null) {
					return;
				}
				for(IStatusListener l : listeners) {
					l.onStatusChanged(registerd);
				}
			}
		});
	}

	private GCMManager() {}
	public void register(final Context context, boolean force) {
		checkNotNull(Constants.GCM_SENDER, "SENDER_ID");
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty cached ID means no registration is stored; force re-registers regardless.
		if (regId.equals("") || force)
		{
			GCMRegistrar.register(context, Constants.GCM_SENDER);
		} else {
			// Device is already registered on GCM Server
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
			}
			notifyAllListeners(true);
		}
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name + " is null!!");
		}
	}

}
