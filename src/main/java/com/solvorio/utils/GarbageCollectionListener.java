/*
 * Calls registered actions after garbage collections by keeping an unreachable sentinel whose
 * finalizer notifies the listeners and then creates a new sentinel.
 */
package com.solvorio.utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public final class GarbageCollectionListener {
	private static List<Action<Void>> listeners = new LinkedList<>();
	// An unreachable instance whose finalizer runs on the next garbage collection
	static {
		new WeakReference<>(new GarbageCollectionListener());
	}
	private GarbageCollectionListener() { }
	public static synchronized void addListener(Action<Void> listener) {
		synchronized (listeners) { listeners.add(listener); }
	}
	@Override protected void finalize() {
		notifyListeners();
	}
	private static synchronized void notifyListeners() {
		synchronized (listeners) {
			// Iterates over a copy, so a listener may add or remove listeners during its call;
			// exceptions from one listener are swallowed so the rest still run.
			for(Action<Void> a : new LinkedList<>(listeners))
				try { a.invoke(null); } catch(Exception e) { }
			// Re-arm for the next collection
			new WeakReference<>(new GarbageCollectionListener());
		}
	}
	public static synchronized void removeListener(Action<Void> listener) {
		synchronized (listeners) { listeners.remove(listener); }
	}
}
