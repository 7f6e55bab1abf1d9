package com.ralrivel.drm.internal;

import android.content.Context;

import com.ralrivel.drmapi.android.WVEventListener;

/**
 * What the tasks of one engine share: the listener, the Android context and the media player
 * connection timeout.
 */
public final class DrmContext {

	/** Name of the native engine library, looked up on java.library.path. */
	private static final String NATIVE_LIBRARY = "drmengine";
	private static boolean nativeLoaded = false;

	private final WVEventListener listener;
	private final Context context;
	private int socketTimeout = -1;

	public DrmContext(WVEventListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		initializeNative();
	}

	/**
	 * Loads the native engine once per process.
	 */
	public static synchronized void initializeNative() {
		if(!nativeLoaded) {
			System.loadLibrary(NATIVE_LIBRARY);
			nativeLoaded = true;
		}
	}

	public boolean isInitialized() {
		return BaseSession.isEngineInitialized();
	}

	public WVEventListener getListener() {
		return listener;
	}

	Context getContext() {
		return context;
	}

	public void setConnectionTimeout(int millis) {
		socketTimeout = millis;
	}

	/**
	 * Negative until a timeout is set.
	 */
	int getSocketTimeout() {
		return socketTimeout;
	}
}
