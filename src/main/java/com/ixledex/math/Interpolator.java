package com.ixledex.math;

/**
 * Linear blends. A weight of 0 gives the first value and 1 the second; weights are not clamped.
 */
public final class Interpolator {
	private Interpolator() {
	}
	
	public static final float interpolate(final float a, final float b, final float t) {
		return a + (b - a)*t;
	}
	
	/**
	 * Corners named by their x and y offset: v10 is at x 1, y 0.
	 */
	public static final double interpolateBilinear(final double v00, final double v10, final double v01, final double v11,
			final double tx, final double ty) {
		final double y0 = v00 + (v10 - v00)*tx;
		final double y1 = v01 + (v11 - v01)*tx;
		return y0 + (y1 - y0)*ty;
	}
	
	/**
	 * Corners named by their x, y and z offset: v100 is at x 1, y 0, z 0.
	 */
	public static final double interpolateTrilinear(final double v000, final double v100, final double v010, final double v110,
			final double v001, final double v101, final double v011, final double v111,
			final double tx, final double ty, final double tz) {
		final double z0 = interpolateBilinear(v000, v100, v010, v110, tx, ty);
		final double z1 = interpolateBilinear(v001, v101, v011, v111, tx, ty);
		return z0 + (z1 - z0)*tz;
	}
}
