package com.ixledex.util;

import java.util.Arrays;

/**
 * Cache of values in slots addressed by small non-negative int keys. A null slot is a miss.
 */
public final class IndexedCache<T> {
	private Object[] slots;
	
	public IndexedCache(final int capacity) {
		this.slots = new Object[capacity];
	}
	
	/**
	 * Returns null on a miss, also for keys beyond the capacity.
	 */
	@SuppressWarnings("unchecked")
	public final T get(final int key) {
		return key < this.slots.length ? (T) this.slots[key] : null;
	}
	
	/**
	 * Stores value (null clears the slot), growing for keys beyond the capacity, and returns value.
	 */
	public final T set(final int key, final T value) {
		if(key >= this.slots.length) {
			if(value == null) return null;
			this.slots = Arrays.copyOf(this.slots, key + 1);
		}
		this.slots[key] = value;
		return value;
	}
	
	public final void clear() {
		Arrays.fill(this.slots, null);
	}
}
