package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;

/**
 * Base for tasks that issue native commands and keep the second string of the last reply.
 */
public abstract class b extends v {
	private String a_3;

	protected b(t drm) {
		super(drm);
	}

	/**
	 * Uses the five-argument native call with the command ordinal and h(). The reply holds a
	 * status code first and a message second.
	 */
	protected final WVStatus a(String args, s command) {
		String[] result = JNI.a().a(this.g(), this.hashCode(), args, command.ordinal(), this.h());
		// Replies with fewer than two elements map to SystemCallError and leave the stored message
		// unchanged.
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		// A non-numeric status string makes parseInt throw NumberFormatException.
		this.a_3 = result[1];
		return WVStatus.a(Integer.parseInt(result[0]));
	}

	protected final String a() {
		return this.a_3;
	}

	protected final String[] a(ByteBuffer buffer, int length) {
		return JNI.a().a(this.g(), this.hashCode(), buffer, length);
	}

	/**
	 * Same as the other overload, but uses the four-argument native command call.
	 */
	protected final WVStatus b(String args, s command) {
		String[] result = JNI.a().a(this.g(), this.hashCode(), args, command.ordinal());
		if(result.length < 2) {
			return WVStatus.SystemCallError;
		}

		this.a_3 = result[1];
		return WVStatus.a(Integer.parseInt(result[0]));
	}
}
