package com.ixledex.model.asset;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one asset source. Loads finish on worker and GL threads, so the list may change
 * while it is fired; a listener added during a fire is told from the next one on.
 */
public class OnLoad<T> {
	private final CopyOnWriteArrayList<OnLoadListener<T>> listeners = new CopyOnWriteArrayList<OnLoadListener<T>>();

	/**
	 * A listener already present is not added twice.
	 */
	public final void addOnLoadListener(final OnLoadListener<T> listener) {
		this.listeners.addIfAbsent(listener);
	}

	public final void removeOnLoadListener(final OnLoadListener<T> listener) {
		this.listeners.remove(listener);
	}

	public final void fireProgressLoad(final T asset) {
		for(final OnLoadListener<T> listener: this.listeners) {
			listener.onLoad(asset);
		}
	}
}
