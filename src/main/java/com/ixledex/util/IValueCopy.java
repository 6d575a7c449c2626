package com.ixledex.util;

/**
 * A value type that can take over another instance's contents and be duplicated.
 */
public interface IValueCopy<T> {
	/**
	 * Copies the contents of value into this and returns this.
	 */
	T set(T value);
	
	T clone();
}
