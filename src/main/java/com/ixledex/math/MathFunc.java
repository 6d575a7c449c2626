package com.ixledex.math;

import java.util.Collection;
import java.util.Random;

/**
 * Float and int maths helpers. Angles are in radians unless a name says degrees.
 */
public final class MathFunc {
	private static final Random RANDOM = new Random();
	
	private MathFunc() {
	}
	
	public static final float abs(final float v) {
		return Math.abs(v);
	}
	
	public static final int abs(final int v) {
		return Math.abs(v);
	}
	
	/**
	 * -1, 0 or 1.
	 */
	public static final float sign(final float v) {
		return Math.signum(v);
	}
	
	public static final int sign(final int v) {
		return Integer.signum(v);
	}
	
	public static final float min(final float a, final float b) {
		return Math.min(a, b);
	}
	
	public static final int min(final int a, final int b) {
		return Math.min(a, b);
	}
	
	public static final float max(final float a, final float b) {
		return Math.max(a, b);
	}
	
	public static final int max(final int a, final int b) {
		return Math.max(a, b);
	}
	
	public static final float clamp(final float v, final float min, final float max) {
		return v < min ? min : (v > max ? max : v);
	}
	
	public static final int clamp(final int v, final int min, final int max) {
		return v < min ? min : (v > max ? max : v);
	}
	
	/**
	 * Rounds to the nearest int (halves up), then clamps; 2.5 in [0, 9] gives 3.
	 */
	public static final int clampRound(final float v, final int min, final int max) {
		return clamp(Math.round(v), min, max);
	}
	
	/**
	 * Rounds toward negative infinity, so -0.25 gives -1.
	 */
	public static final int floor(final float v) {
		return (int)Math.floor(v);
	}
	
	public static final float sqrt(final float v) {
		return (float)Math.sqrt(v);
	}
	
	public static final float pow(final float base, final float exponent) {
		return (float)Math.pow(base, exponent);
	}
	
	public static final float exp(final float v) {
		return (float)Math.exp(v);
	}
	
	/**
	 * Natural logarithm.
	 */
	public static final float log(final float v) {
		return (float)Math.log(v);
	}
	
	public static final float sin(final float v) {
		return (float)Math.sin(v);
	}
	
	public static final float cos(final float v) {
		return (float)Math.cos(v);
	}
	
	public static final float tan(final float v) {
		return (float)Math.tan(v);
	}
	
	public static final float asin(final float v) {
		return (float)Math.asin(v);
	}
	
	public static final float acos(final float v) {
		return (float)Math.acos(v);
	}
	
	public static final float atan(final float v) {
		return (float)Math.atan(v);
	}
	
	public static final float atan2(final float y, final float x) {
		return (float)Math.atan2(y, x);
	}
	
	public static final float toRadians(final float degrees) {
		return (float)Math.toRadians(degrees);
	}
	
	public static final float toDegrees(final float radians) {
		return (float)Math.toDegrees(radians);
	}
	
	/**
	 * True when a scale factor is within 1e-4 of one, so rounding noise from a matrix
	 * decomposition counts as no scale.
	 */
	public static final boolean isOneScale(final float scale) {
		return Math.abs(scale - 1) <= 1e-4f;
	}
	
	/**
	 * The power of two closest to v, ties going up, and 1 for v below 2; 256 gives 256, 300 gives
	 * 256 and 400 gives 512.
	 */
	public static final int nearestPowerOfTwo(final int v) {
		if(v < 2) return 1;
		final int lower = Integer.highestOneBit(v);
		return v - lower < (lower << 1) - v ? lower : lower << 1;
	}
	
	/**
	 * Row n - 1 of Pascal's triangle, the n binomial weights C(n-1, k); 5 gives 1 4 6 4 1.
	 */
	public static final int[] pascal(final int n) {
		final int[] row = new int[n];
		for(int i = 0; i < n; ++i) {
			row[i] = 1;
			for(int k = i - 1; k > 0; --k) {
				row[k] += row[k - 1];
			}
		}
		return row;
	}
	
	public static final int sum(final int[] values) {
		int sum = 0;
		for(final int v : values) {
			sum += v;
		}
		return sum;
	}
	
	/**
	 * Shared generator, safe to use from several threads.
	 */
	public static final Random random() {
		return RANDOM;
	}
	
	/**
	 * Copies the values in the collection's iteration order, ascending for a TreeSet.
	 */
	public static final int[] indiceSetToArray(final Collection<Integer> set) {
		final int[] array = new int[set.size()];
		int i = 0;
		for(final Integer v : set) {
			array[i++] = v;
		}
		return array;
	}
	
	public static final float[] timeSetToArray(final Collection<Float> set) {
		final float[] array = new float[set.size()];
		int i = 0;
		for(final Float v : set) {
			array[i++] = v;
		}
		return array;
	}
}
