package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;

/**
 * Base for tasks that issue native commands and keep the second string of the last reply.
 */
public abstract class NativeTask extends BaseSession {
	private String replyDetail;

	protected NativeTask(DrmContext drm) {
		super(drm);
	}

	/**
	 * Uses the five-argument native call with the command ordinal and the network state. The reply
	 * holds a status code first and a message second.
	 */
	protected final WVStatus runCommand(String args, Command command) {
		this.processing = true;
		String[] result = JNI.getInstance().sendCommand(this.getHandle(), this.hashCode(), args, command.ordinal(), this.isOnline());
		// Replies with fewer than two elements map to SystemCallError and leave the stored message
		// unchanged.
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		// A non-numeric status string makes parseInt throw NumberFormatException.
		this.replyDetail = result[1];
		return WVStatus.fromCode(Integer.parseInt(result[0]));
	}

	protected final String getErrorDetail() {
		return this.replyDetail;
	}

	protected final String[] decryptBuffer(ByteBuffer buffer, int length) {
		return JNI.getInstance().decrypt(this.getHandle(), this.hashCode(), buffer, length);
	}

	/**
	 * Same as runCommand, but uses the four-argument native command call and leaves the processing flag.
	 */
	protected final WVStatus sendSimpleCommand(String args, Command command) {
		String[] result = JNI.getInstance().sendCommand(this.getHandle(), this.hashCode(), args, command.ordinal());
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		this.replyDetail = result[1];
		return WVStatus.fromCode(Integer.parseInt(result[0]));
	}
}
