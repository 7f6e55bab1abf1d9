/*
 * Holds the live BaseSession tasks in one process-wide registry so that native callbacks can find
 * the session an event belongs to. A task matches only when both getHandle() and hashCode() equal
 * the given values, and every lookup scans the whole set. Each method is synchronized on the
 * registry, and the set is also a synchronized wrapper.
 */
package com.ralrivel.drm.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class TaskRegistry {
	private Set<BaseSession> tasks;
	private static TaskRegistry instance = null;

	private TaskRegistry() {
		this.tasks = Collections.synchronizedSet(new HashSet<BaseSession>());
	}

	/**
	 * Synchronized, so concurrent first calls still create only one registry.
	 */
	public static synchronized TaskRegistry getInstance() {
		if(instance == null) {
			instance = new TaskRegistry();
		}
		return instance;
	}

	/**
	 * Linear scan that returns the first match, or null when no task matches.
	 */
	public synchronized final BaseSession findTask(int sessionId, int taskHash) {
		Iterator<BaseSession> it = this.tasks.iterator();
		while(it.hasNext()) {
			BaseSession t = it.next();
			if((t.getHandle() == sessionId) && (t.hashCode() == taskHash)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns true even when the task was already present and the set is unchanged.
	 */
	public synchronized final boolean addTask(BaseSession task) {
		this.tasks.add(task);
		return true;
	}

	public synchronized final boolean removeTask(BaseSession task) {
		return this.tasks.remove(task);
	}

	@Override
	public synchronized final String toString() {
		String s = "\n===== ActiveTasks =====";
		Iterator<BaseSession> it = this.tasks.iterator();
		while(it.hasNext()) {
			BaseSession t = it.next();
			s += "\nSession Id: 0x" + Integer.toHexString(t.getHandle()) +
				", Task Hash: 0x" + Integer.toHexString(t.hashCode());
		}
		s += "\n=======================";
		return s;
	}

}
