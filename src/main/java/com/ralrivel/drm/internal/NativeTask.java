package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;

/**
 * Base for tasks that issue native commands and keep the second string of the last reply.
 */
public abstract class NativeTask extends BaseSession {
	private String a_3;

	protected NativeTask(DrmContext drm) {
		super(drm);
	}

	/**
	 * Uses the five-argument native call with the command ordinal and the network state. The reply
	 * holds a status code first and a message second.
	 */
	protected final WVStatus runCommand(String args, Command command) {
		this.processing = true;
		String[] result = JNI.getInstance().a(this.getHandle(), this.hashCode(), args, command.ordinal(), this.isOnline());
		// Replies with fewer than two elements map to SystemCallError and leave the stored message
		// unchanged.
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		// A non-numeric status string makes parseInt throw NumberFormatException.
		this.a_3 = result[1];
		return WVStatus.fromCode(Integer.parseInt(result[0]));
	}

	protected final WVStatus sendCommand(String args, Command command) {
		return runCommand(args, command);
	}

	protected final String getErrorDetail() {
		return this.a_3;
	}

	protected final String getToken() {
		return getErrorDetail();
	}

	protected final String[] decryptBuffer(ByteBuffer buffer, int length) {
		return JNI.getInstance().a(this.getHandle(), this.hashCode(), buffer, length);
	}

	/**
	 * Same as the other overload, but uses the four-argument native command call.
	 */
	protected final WVStatus stopCommand(String args, Command command) {
		String[] result = JNI.getInstance().a(this.getHandle(), this.hashCode(), args, command.ordinal());
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		this.a_3 = result[1];
		return WVStatus.fromCode(Integer.parseInt(result[0]));
	}

	protected final WVStatus sendSimpleCommand(String args, Command command) {
		return stopCommand(args, command);
	}
}
