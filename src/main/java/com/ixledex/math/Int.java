package com.ixledex.math;

/**
 * Mutable int holder, so an int can be passed and updated by reference (e.g. as a shader uniform
 * value).
 */
public final class Int {
	private int value;
	
	public Int() {
	}
	
	public Int(final int value) {
		this.value = value;
	}
	
	public final int get() {
		return this.value;
	}
	
	public final Int set(final int value) {
		this.value = value;
		return this;
	}
}
