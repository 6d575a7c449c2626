/*
 * Returns the stored value from get, ignoring the coordinates and the layer.
 */
package com.ixledex.procedural;

/**
 * The same value everywhere.
 */
public final class ConstantParam implements IFunction {
	public final float value;

	private ConstantParam(final float value) {
		this.value = value;
	}

	/**
	 * Each call builds a new instance; none are cached.
	 */
	public static ConstantParam of(final float value) {
		return new ConstantParam(value);
	}

	@Override
	public final float get(final float x, final float y, final float z, final int layer) {
		return this.value;
	}
}
