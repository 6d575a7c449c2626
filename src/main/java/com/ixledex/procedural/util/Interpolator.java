package com.ixledex.procedural.util;

/**
 * Fade curves s(t) on [0, 1] with s(0) = 0 and s(1) = 1, and their derivatives.
 */
public enum Interpolator {
	LINEAR {
		@Override
		public double interpolator(final double t) {
			return t;
		}

		@Override
		public double interpolatorDerivative(final double t) {
			return 1d;
		}
	},
	/**
	 * Cubic Hermite curve 3t² - 2t³, whose slope is zero at both ends.
	 */
	HERMITE {
		@Override
		public double interpolator(final double t) {
			return t * t * (3d - 2d * t);
		}

		@Override
		public double interpolatorDerivative(final double t) {
			return 6d * t * (1d - t);
		}
	};

	public abstract double interpolator(double t);

	public abstract double interpolatorDerivative(double t);

	/**
	 * Derivative of t·s(t), that is s(t) + t·s'(t).
	 */
	public double interpolatorMultTDerivative(final double t) {
		return interpolator(t) + t * interpolatorDerivative(t);
	}

	/**
	 * a at t = 0, b at t = 1; t is not clamped.
	 */
	public double interpolate(final double a, final double b, final double t) {
		return a + (b - a) * interpolator(t);
	}
}
