package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Java side of the native library. Public overloads forward one-to-one to the native methods, and
 * the native code calls back into the public callback methods.
 */
public class JNI {
	// Native methods; their names are bound by the native library.

	private native String[] os(int sessionId, int hashCode, String assetPath, int assetType, boolean encrypted);
	private native String[] cs(int sessionId, int hashCode, String args, int command);

	private native String[] d(int sessionId, int hashCode, ByteBuffer buffer, int length);
	private native String[] uc(int sessionId, String deviceId, String brand, String model, String manufacturer, String product, String device, int sdk, String release, String build_id, String fingerprint, String board, String hardware, String locale);

	private native int hhr(int sessionId, String url);
	private native boolean ir();

	private native int gsid();
	private native int gn(int sessionId, int type);
	private native int qa(int sessionId, int hashCode, String assetPath, long outputID, long hdcpLevel, long functionFlags);
	private native int qas(int sessionId, int hashCode);
	private native int ss(String value);
	private native int rl(int sessionId, int hashCode, long timeLicenseRemaining, long timePurchaseRemaining, long timePlaybackElapsed);
	private native int sr(int sessionId, int hashCode, int[] status);
	private native int ra(int sessionId, int hashCode, String msg);
	private native int ua(int sessionId, int hashCode, String type);
	private native void rsid(int value);
	private native void gms(int sessionId, int hashCode, int[] status);
	private native void da(String type);
	private native void hhe(int sessionId, int hashCode, String type);
	private native String sr();
	private native String[] qras(int sessionId, int hashCode);
	private native String[] qra(int sessionId, int hashCode, String type);

	// Single shared instance
	private static JNI a_3 = null;
	private JNI() {
	}

	/**
	 * Lazily creates the single shared instance. The constructor is private, so this is the only
	 * way to get one.
	 */
	public static JNI a() {
		if(JNI.a_3 == null) {
			JNI.a_3 = new JNI();
		}
		return JNI.a_3;
	}

	public final int a(int sessionId, int value) {
		return this.gn(sessionId, value);
	}

	public final int a(int sessionId, int hashCode, long timeLicenseRemaining, long timePurchaseRemaining, long timePlaybackElapsed) {
		return this.rl(sessionId, hashCode, timeLicenseRemaining, timePurchaseRemaining, timePlaybackElapsed);
	}

	public final int a(int sessionId, int hashCode, String msg) {
		return this.ra(sessionId, hashCode, msg);
	}

	public final int a(int sessionId, int hashCode, String assetPath, long outputID, long hdcpLevel, long functionFlags) {
		return this.qa(sessionId, hashCode, assetPath, outputID, hdcpLevel, functionFlags);
	}

	public final int a(int sessionId, int hashCode, int[] status) {
		return this.sr(sessionId, hashCode, status);
	}

	public final int a(int sessionId, String url) {
		return this.hhr(sessionId, url);
	}

	public final int a(String msg) {
		return this.ss(msg);
	}

	public final void a(int value) {
		this.rsid(value);
	}

	public final String[] a(int sessionId, int hashCode, String args, int command) {
		return this.cs(sessionId, hashCode, args, command);
	}

	public final String[] a(int sessionId, int hashCode, String assetPath, int assetType, boolean encrypted) {
		return this.os(sessionId, hashCode, assetPath, assetType, encrypted);
	}

	public final String[] a(int sessionId, int hashCode, ByteBuffer buffer, int length) {
		return this.d(sessionId, hashCode, buffer, length);
	}

	public final String[] a(int sessionId, String deviceId, String brand, String model, String manufacturer, String product, String device, int sdk, String release, String build_id, String fingerprint, String board, String hardware, String locale) {
		return this.uc(sessionId, deviceId, brand, model, manufacturer, product, device, sdk, release, build_id, fingerprint, board, hardware, locale);
	}

	public final int b() {
		return this.gsid();
	}

	public final int b(int sessionId, int hashCode) {
		return this.qas(sessionId, hashCode);
	}

	public final int b(int sessionId, int hashCode, String assetPath) {
		return this.ua(sessionId, hashCode, assetPath);
	}

	public final void b(int sessionId, int hashCode, int[] status) {
		this.gms(sessionId, hashCode, status);
	}

	public final void b(String assetPath) {
		this.da(assetPath);
	}

	public final String c() {
		return this.sr();
	}

	public final String[] c(int sessionId, int hashCode) {
		return this.qras(sessionId, hashCode);
	}

	public final String[] c(int sessionId, int hashCode, String assetPath) {
		return this.qra(sessionId, hashCode, assetPath);
	}

	public final void d(int sessionId, int hashCode, String assetPath) {
		this.hhe(sessionId, hashCode, assetPath);
	}

	public final boolean d() {
		return this.ir();
	}

	// Named forms of the wrappers above, as the library's classes call them.

	public static JNI getInstance() {
		return a();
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

	public final int queryAssetStatus(int sessionId, int hashCode) {
		return this.qas(sessionId, hashCode);
	}

	public final int queryAsset(int sessionId, int hashCode, String assetPath, long outputID, long hdcpLevel, long functionFlags) {
		return this.qa(sessionId, hashCode, assetPath, outputID, hdcpLevel, functionFlags);
	}

	public final int sendAction(int sessionId, int hashCode, String msg) {
		return this.ra(sessionId, hashCode, msg);
	}

	public final int updateAsset(int sessionId, int hashCode, String assetPath) {
		return this.ua(sessionId, hashCode, assetPath);
	}

	public final int reportLicenseTimes(int sessionId, int hashCode, long timeLicenseRemaining, long timePurchaseRemaining, long timePlaybackElapsed) {
		return this.rl(sessionId, hashCode, timeLicenseRemaining, timePurchaseRemaining, timePlaybackElapsed);
	}

	public final void handleHttpError(int status, int sessionId, String msg) {
		this.hhe(status, sessionId, msg);
	}

	public final int handleRequest(int sessionId, String response) {
		return this.hhr(sessionId, response);
	}

	public final int selectSession(String value) {
		return this.ss(value);
	}

	public final String getSessionString() {
		return this.sr();
	}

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
			Logger.warn("No task associated with event " +
				sessionId + "-" + hashCode +
				" (hd:krc)");
			TaskRegistry.getInstance().toString();
			return;
		}

		session.keyReceived();
	}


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

		// Time values are added only when the native side flags them as present.
		if(hasTimes) {
			args.put("WVLicenseDurationRemainingKey", Long.valueOf(timeLicenseRemaining));
			args.put("WVPurchaseDurationRemainingKey", Long.valueOf(timePurchaseRemaining));
			args.put("WVPlaybackElapsedTimeKey", Long.valueOf(timePlaybackElapsed));
		}

		// ID fields and the encrypted flag are added only when the native side marks them
		// provided.
		if(provided) {
			args.put("WVSystemIDKey", Long.valueOf(systemId));
			args.put("WVAssetIDKey", Long.valueOf(assetId));
			args.put("WVKeyIDKey", Long.valueOf(keyId));
			args.put("WVIsEncryptedKey", Boolean.valueOf(encrypted));
		}

		// An empty path adds neither key. Any path starting with "http" (including "https") gets
		// type 2, and anything else gets type 1.
		if(assetPath.length() > 0) {
			args.put("WVAssetPathKey", assetPath);

			if(assetPath.startsWith("http")) {
				args.put("WVAssetTypeKey", Integer.valueOf(2));
			}
			else {
				args.put("WVAssetTypeKey", Integer.valueOf(1));
			}
		}
		// Only license types 1 to 3 are passed on. Other values leave the key out.
		if((0 < licenseType) && (licenseType <= 3)) {
			args.put("WVLicenseTypeKey", Integer.valueOf(licenseType));
		}

		// The encrypted flag is set on the task before the event is dispatched to it.
		session.setEncrypted(encrypted);
		WVStatus wvStatus = WVStatus.fromCode(status);
		session.postEvent(session.mapEvent(commandInstance, wvStatus), wvStatus, msg, args);
	}

	public void httpRequestCallback(int sessionId, String url, String httpRequest) {
		// The new instance is not stored, so any work for the request must start in its
		// constructor.
		new LicenseRequest(sessionId, url, httpRequest);
	}
};
