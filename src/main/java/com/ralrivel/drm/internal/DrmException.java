package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

/**
 * A failure of the engine, with the status reported for it.
 */
public class DrmException extends Exception {

	final WVStatus status;

	public DrmException(WVStatus status, String message) {
		super(message);
		this.status = status;
	}

	public WVStatus getStatus() {
		return status;
	}
}
