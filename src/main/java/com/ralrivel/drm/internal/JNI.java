/*
 * A single bridge object between Java and a native DRM library; each public final wrapper forwards
 * unchanged to one native method, mostly passing a session id and a task hash. The native side
 * reports back through keyReceivedCallback and reportEventCallback, which look up the task in
 * TaskRegistry by session id and hash and deliver the event to it, and through
 * httpRequestCallback, which starts a LicenseRequest. A task must be in TaskRegistry before its
 * native calls produce events, or those events are logged and dropped.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Java side of the native library. Public methods forward one-to-one to the native methods, and
 * the native code calls back into the public callback methods.
 */
public class JNI {
	// Native methods; their names are bound by the native library.

	private native String[] os(int sessionId, int hashCode, String args, int command, boolean online);
	/**
	 * Same command path without the online flag, bound to a different native method.
	 */
	private native String[] cs(int sessionId, int hashCode, String args, int command);

	private native String[] d(int sessionId, int hashCode, ByteBuffer buffer, int length);
	private native String[] uc(int sessionId, String deviceId, String brand, String model, String manufacturer, String product, String device, int sdk, String release, String build_id, String fingerprint, String board, String hardware, String locale);

	private native int hhr(int sessionId, String response);
	private native boolean ir();

	private native int gsid();
	private native int gn(int sessionId, int type);
	private native int qa(int sessionId, int hashCode, String assetPath, long systemId, long assetId, long keyId);
	private native int qas(int sessionId, int hashCode);
	private native int ss(String value);
	private native int rl(int sessionId, int hashCode, long timeLicenseRemaining, long timePurchaseRemaining, long timePlaybackElapsed);
	private native int sr(int sessionId, int hashCode, int[] status);
	private native int ra(int sessionId, int hashCode, String assetPath);
	private native int ua(int sessionId, int hashCode, String assetPath);
	private native void rsid(int sessionId);
	private native void gms(int sessionId, int hashCode, int[] status);
	private native void da(String assetPath);
	private native void hhe(int status, int sessionId, String msg);
	/**
	 * Overloads the sr(int, int, int[]) native; secureRetrieve and readStatus select between them
	 * by their argument lists.
	 */
	private native String sr();
	private native String[] qras(int sessionId, int hashCode);
	private native String[] qra(int sessionId, int hashCode, String assetPath);

	// Single shared instance
	private static JNI instance = null;
	/**
	 * Private, so getInstance is the only way to obtain the bridge.
	 */
	private JNI() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterward.
	 */
	public static JNI getInstance() {
		if(JNI.instance == null) {
			JNI.instance = new JNI();
		}
		return JNI.instance;
	}

	/**
	 * The online flag decides which overload, and so which native method, is used.
	 */
	public final String[] sendCommand(int sessionId, int hashCode, String args, int command, boolean online) {
		return this.os(sessionId, hashCode, args, command, online);
	}

	public final String[] sendCommand(int sessionId, int hashCode, String args, int command) {
		return this.cs(sessionId, hashCode, args, command);
	}

	/**
	 * Returns the native result as is; this wrapper adds no checks on buffer or length.
	 */
	public final String[] decrypt(int sessionId, int hashCode, ByteBuffer buffer, int length) {
		return this.d(sessionId, hashCode, buffer, length);
	}

	public final int getSessionId() {
		return this.gsid();
	}

	public final void releaseSessionId(int sessionId) {
		this.rsid(sessionId);
	}

	public final String[] updateClientInfo(int sessionId, String deviceId, String brand, String model, String manufacturer, String product, String device, int sdk, String release, String build_id, String fingerprint, String board, String hardware, String locale) {
		return this.uc(sessionId, deviceId, brand, model, manufacturer, product, device, sdk, release, build_id, fingerprint, board, hardware, locale);
	}

	public final int getNativeValue(int sessionId, int value) {
		return this.gn(sessionId, value);
	}

	public final int readStatus(int sessionId, int hashCode, int[] status) {
		return this.sr(sessionId, hashCode, status);
	}

	public final void getMultiStatus(int sessionId, int hashCode, int[] status) {
		this.gms(sessionId, hashCode, status);
	}

	public final String[] queryAssetRecords(int sessionId, int hashCode) {
		return this.qras(sessionId, hashCode);
	}

	public final String[] queryAssetRecord(int sessionId, int hashCode, String assetPath) {
		return this.qra(sessionId, hashCode, assetPath);
	}

	public final int queryAll(int sessionId, int hashCode) {
		return this.qas(sessionId, hashCode);
	}

	public final int queryAsset(int sessionId, int hashCode, String assetPath, long systemId, long assetId, long keyId) {
		return this.qa(sessionId, hashCode, assetPath, systemId, assetId, keyId);
	}

	public final int registerAsset(int sessionId, int hashCode, String assetPath) {
		return this.ra(sessionId, hashCode, assetPath);
	}

	public final int unregisterAsset(int sessionId, int hashCode, String assetPath) {
		return this.ua(sessionId, hashCode, assetPath);
	}

	public final int reportLicenseTimes(int sessionId, int hashCode, long timeLicenseRemaining, long timePurchaseRemaining, long timePlaybackElapsed) {
		return this.rl(sessionId, hashCode, timeLicenseRemaining, timePurchaseRemaining, timePlaybackElapsed);
	}

	public final void handleHttpError(int status, int sessionId, String msg) {
		this.hhe(status, sessionId, msg);
	}

	public final int handleHttpResponse(int sessionId, String response) {
		return this.hhr(sessionId, response);
	}

	public final int secureStore(String value) {
		return this.ss(value);
	}

	public final String secureRetrieve() {
		return this.sr();
	}

	/**
	 * The answer comes entirely from the native ir().
	 */
	public final boolean isRooted() {
		return this.ir();
	}

	public final void deleteAsset(String assetPath) {
		this.da(assetPath);
	}

	// Session related callbacks
	public void keyReceivedCallback(int sessionId, int hashCode) {
		// Grab the task that received the key
		BaseSession session = TaskRegistry.getInstance().findTask(sessionId, hashCode);
		// Events for a task that is not registered in the task registry are logged and dropped.
		if(session == null) {
			// Session id and hash are printed in decimal, unlike the hex in TaskRegistry.toString.
			Logger.warn("No task associated with event " +
				sessionId + "-" + hashCode +
				" (hd:krc)");
			TaskRegistry.getInstance().toString();
			return;
		}

		// Control passes to the session; this callback adds nothing else.
		session.keyReceived();
	}


	/**
	 * Flattens the native event into a key-value map, filling each group of keys only when its
	 * flag or value is present, then lets the session turn the command and status into an event.
	 */
	public void reportEventCallback(int sessionId, int hashCode, int command, int status, String assetPath, boolean encrypted, int licenseType, boolean provided, long systemId, long assetId, long keyId, boolean hasTimes, long unusedTimeSeconds, long timePurchaseRemaining, long timeLicenseRemaining, long timePlaybackElapsed, String msg) {
		// Grab the task for the event from the registry
		BaseSession session = TaskRegistry.getInstance().findTask(sessionId, hashCode);
		if(session == null) {
			Logger.warn("No task associated with event " +
				command + "-" + status + "-" +
				sessionId + "-" +
				hashCode + ", " +
				msg +
				" (hd:rec)");
			TaskRegistry.getInstance().toString();
			return;
		}

		Command commandInstance = Command.fromCode(command);
		HashMap<String, Object> args = new HashMap<String, Object>();

		// The three time values are added only when hasTimes is true.
		if(hasTimes) {
			args.put("WVLicenseDurationRemainingKey", Long.valueOf(timeLicenseRemaining));
			args.put("WVPurchaseDurationRemainingKey", Long.valueOf(timePurchaseRemaining));
			args.put("WVPlaybackElapsedTimeKey", Long.valueOf(timePlaybackElapsed));
		}

		// Ids and the encryption flag enter the map only when provided is true.
		if(provided) {
			args.put("WVSystemIDKey", Long.valueOf(systemId));
			args.put("WVAssetIDKey", Long.valueOf(assetId));
			args.put("WVKeyIDKey", Long.valueOf(keyId));
			args.put("WVIsEncryptedKey", Boolean.valueOf(encrypted));
		}

		// An empty path adds neither key; otherwise a path starting with "http" (which includes
		// "https") gets type 2 and any other, such as "/sdcard/a.mp4", gets type 1.
		if(assetPath.length() > 0) {
			args.put("WVAssetPathKey", assetPath);

			if(assetPath.startsWith("http")) {
				args.put("WVAssetTypeKey", Integer.valueOf(2));
			}
			else {
				args.put("WVAssetTypeKey", Integer.valueOf(1));
			}
		}
		// Only types 1 to 3 are passed on; 0, negatives or 4 leave the key out.
		if((0 < licenseType) && (licenseType <= 3)) {
			args.put("WVLicenseTypeKey", Integer.valueOf(licenseType));
		}

		// Set from the encrypted argument even when provided is false.
		session.setEncrypted(encrypted);
		WVStatus wvStatus = WVStatus.fromCode(status);
		// The session chooses the event from the command and status pair, then posts it with the
		// message and map.
		session.postEvent(session.mapEvent(commandInstance, wvStatus), wvStatus, msg, args);
	}

	public void httpRequestCallback(int sessionId, String url, String httpRequest) {
		// The request object is not stored here.
		new LicenseRequest(sessionId, url, httpRequest);
	}
};
