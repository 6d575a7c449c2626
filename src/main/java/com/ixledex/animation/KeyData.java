package com.ixledex.animation;

import com.ixledex.util.IData;

/** One key of a key frame track: a value at a time. */
public final class KeyData<T extends IData<T>> implements Cloneable {
	public float time;
	public T value;
	
	public KeyData(final float time, final T value) {
		this.time = time;
		this.value = value;
	}
	
	/** A copy with a cloned value. */
	@Override
	public final KeyData<T> clone() {
		return new KeyData<>(this.time, this.value.clone());
	}
}
