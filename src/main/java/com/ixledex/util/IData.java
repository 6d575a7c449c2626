package com.ixledex.util;

/**
 * Animatable value, as held by key frames.
 */
public interface IData<T> extends IValueCopy<T> {
	/**
	 * Stores into this the blend of from and to (alpha 0 gives from, 1 gives to) and returns this.
	 */
	T interpolate(T from, T to, float alpha);
}
