/*
 * Uninstantiable holder of static double helpers; clamp checks min first, so when min is above max
 * it returns min.
 */
package com.ixledex.math;

/**
 * Double counterparts of the MathFunc helpers.
 */
public final class MathFuncDouble {
	private MathFuncDouble() {
	}
	
	public static final double abs(final double v) {
		return Math.abs(v);
	}
	
	public static final double clamp(final double v, final double min, final double max) {
		return v < min ? min : (v > max ? max : v);
	}
}
