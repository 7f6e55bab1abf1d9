package com.ralrivel.drm.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * Base of every task: a thread bound to a DRM context, that reports to the context's listener.
 * The identity hash code is the key the native layer echoes back, so hashCode is not overridden.
 */
public abstract class BaseSession extends Thread {

	private static int contextHandle = 0;
	private static volatile boolean initialized = false;

	private final DrmContext context;
	volatile boolean processing = false;

	protected BaseSession(DrmContext context) {
		this.context = context;
	}

	/**
	 * Native session handle shared by every task of the process.
	 */
	static int getContextHandle() {
		if(contextHandle == 0) {
			prepare();
		}
		return contextHandle;
	}

	/**
	 * Fetches the native session handle for a new initialization.
	 */
	static void prepare() {
		contextHandle = JNI.getInstance().getSessionId();
	}

	static void markInitialized() {
		initialized = true;
	}

	/**
	 * Releases the native handle and marks the engine not initialized.
	 */
	static void markTerminated() {
		initialized = false;
		JNI.getInstance().releaseSessionId(contextHandle);
		contextHandle = 0;
	}

	static boolean isEngineInitialized() {
		return initialized;
	}

	protected abstract WVEvent mapEvent(Command command, WVStatus status);

	/**
	 * Hands the event to the context's listener, with the status and any message added to params.
	 */
	protected final void postEvent(WVEvent event, WVStatus status, String message, HashMap<String, Object> params) {
		processing = false;
		WVEventListener listener = context.getListener();
		if(listener == null) {
			return;
		}
		HashMap<String, Object> attributes = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
		attributes.put("WVStatusKey", status);
		if(message != null) {
			attributes.put("WVErrorKey", message);
		}
		listener.onEvent(event, attributes);
	}

	protected final int getHandle() {
		return getContextHandle();
	}

	public void setEncrypted(boolean encrypted) {
	}

	protected void markDone() {
	}

	protected void markFinished() {
	}

	/**
	 * Called by the native layer when the key for this task has arrived.
	 */
	final void keyReceived() {
		markDone();
		markFinished();
	}

	/**
	 * True while an issued command has not yet produced its event.
	 */
	public final boolean isProcessing() {
		return processing;
	}

	protected final boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		catch(Exception e) {
			return false;
		}
	}

	protected final boolean isNetworkAvailable() {
		return isOnline();
	}
}
