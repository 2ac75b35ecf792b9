/*
 * Keeps one process-wide registration helper and a list of status listeners. register asks
 * GCMRegistrar for a stored id and either starts a new registration, whose result arrives later
 * through GCMIntentService.onRegistered, or reports true to the listeners at once. Both paths end
 * in notifyAllListeners, which posts the callbacks to a Handler instead of calling them inline.
 */
package net.taldebex;

import android.content.Context;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class GCMManager {

	private static GCMManager instance = new GCMManager();
	private ArrayList<IStatusListener> listeners;

	public static GCMManager getInstance() {
		return instance;
	}

	private GCMManager() {
	}

	//-----------------------------------------------------------------------------------------------
	// Listener
	//-----------------------------------------------------------------------------------------------

	public void addListener(IStatusListener listener) {
		// The list is created on the first add; a listener added twice is stored twice and
		// notified twice.
		if (listeners == null) {
			listeners = new ArrayList<IStatusListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(IStatusListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/** 리스너 모두에게 현 상태를 알린다. */
	void notifyAllListeners(final boolean registerd) {
		// new Handler() binds to the calling thread's looper, so callers must be on a thread that
		// has one. The loop walks the live list, so onStatusChanged must not add or remove
		// listeners.
		new Handler().post(new Runnable() {
			public void run() {
				if (listeners != null) {
					for (IStatusListener l : listeners) {
						l.onStatusChanged(registerd);
					}
				}
			}
		});
	}

	//-----------------------------------------------------------------------------------------------
	// 기타 유틸 메서드
	//-----------------------------------------------------------------------------------------------

	/**
	 * 푸쉬를 등록한다. 등록 id 가 없거나 force 가 true 이면 새로 등록한다.
	 */
	public void register(Context context, boolean force) {

		// Make sure the device has the proper dependencies.
		checkNotNull(Constants.GCM_SENDER, "SENDER_ID");
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		/** 등록 id 가져오기 */
		String regId = GCMRegistrar.getRegistrationId(context);

		// An empty id means none is stored. In that case, or when force is true, an asynchronous
		// request starts, and listeners hear nothing until onRegistered runs.
		if (regId.equals("") || force) {

			GCMRegistrar.register(context, Constants.GCM_SENDER);

		}
		else {

			if (GCMRegistrar.isRegisteredOnServer(context)) {
				
			}
			notifyAllListeners(true);
		}
	}

	/** 객체가 유효한지 체크 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name + " is null!!");
		}
	}

	/** 푸쉬 등록 상태 리스너 */
	public interface IStatusListener {
		public void onStatusChanged(boolean isRegistered);
	}

}
