/*
 * As a thread, releases the native session handle shared by every task and marks the engine not
 * initialized, then reports Terminated with status OK to the listener.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

/**
 * Releases the native session and reports Terminated.
 */
public final class TerminateTask extends BaseSession {

	public TerminateTask(DrmContext context) {
		super(context);
	}

	@Override
	protected final WVEvent mapEvent(Command command, WVStatus status) {
		return WVEvent.Terminated;
	}

	@Override
	public final void run() {
		// Runs first, so a listener reacting to Terminated already sees isEngineInitialized() as
		// false.
		markTerminated();
		postEvent(WVEvent.Terminated, WVStatus.OK, null, null);
	}
}
