package com.ixledex.animation;

import com.ixledex.util.IData;

/**
 * The two keys around a sampled time and the blend factor between them. set reports whether the
 * range differs from the last one, and reset forces the next set to report a change.
 */
public final class KeyRange<T extends IData<T>> {
	private int previousID = -1, nextID = -1;
	private T previous, next;
	private float t;
	private boolean valid;
	
	public final void reset() {
		this.valid = false;
	}
	
	/** Returns true when the keys or the factor changed since the last call. */
	public final boolean set(final int previousID, final T previous, final int nextID, final T next, final float t) {
		final boolean changed = !this.valid || this.previousID != previousID || this.nextID != nextID || this.previous != previous || this.next != next || this.t != t;
		this.previousID = previousID;
		this.previous = previous;
		this.nextID = nextID;
		this.next = next;
		this.t = t;
		this.valid = true;
		return changed;
	}
	
	public final int getPreviousID() {
		return this.previousID;
	}
	
	public final int getNextID() {
		return this.nextID;
	}
	
	public final T getPrevious() {
		return this.previous;
	}
	
	public final T getNext() {
		return this.next;
	}
	
	public final float getT() {
		return this.t;
	}
	
	public final boolean isSingleValue() {
		return this.previous == this.next || this.t == 0.0f || this.t == 1.0f;
	}
	
	public final T getSingleValue() {
		return this.t == 1.0f ? this.next : this.previous;
	}
	
	/** Stores the blended value into dest and returns it; an empty range leaves dest as it is. */
	public final T getValue(final T dest) {
		return this.previous == null ? dest : dest.interpolate(this.previous, this.next, this.t);
	}
	
	/** Returns a new blended value. */
	public final T getValue() {
		return getValue(this.previous.clone());
	}
}
