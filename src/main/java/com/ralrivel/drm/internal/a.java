package com.ralrivel.drm.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide registry of active tasks, looked up by session id and hash code when native
 * callbacks arrive.
 */
public final class a {
	private Set<v> a;
	private static a b = null;

	private a() {
		// The set is synchronized and every method is also synchronized on the registry instance.
		this.a = Collections.synchronizedSet(new HashSet<v>());
	}

	public static synchronized a a() {
		if(b == null) {
			b = new a();
		}
		return b;
	}

	/**
	 * Linear search. Both the session id and the hash code must match, and null is returned when
	 * none does.
	 */
	public synchronized final v a(int sessionId, int taskHash) {
		Iterator<v> it = this.a.iterator();
		while(it.hasNext()) {
			v t = it.next();
			if((t.g() == sessionId) && (t.hashCode() == taskHash)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Always returns true, even when the task was already registered.
	 */
	public synchronized final boolean a(v task) {
		this.a.add(task);
		return true;
	}

	public synchronized final boolean b(v task) {
		return this.a.remove(task);
	}

	@Override
	public final String toString() {
		// Lists every task in hex, e.g. session id 255 prints as "0xff".
		String s = "\n===== ActiveTasks =====";
		Iterator<v> it = this.a.iterator();
		while(it.hasNext()) {
			v t = it.next();
			s += "\nSession Id: 0x" + Integer.toHexString(t.g()) +
				", Task Hash: 0x" + Integer.toHexString(t.hashCode());
		}
		s += "\n=======================";
		return s;
	}

}
