package com.ixledex.procedural.util;

public final class Probability {

	private Probability() {
	}

	/**
	 * Probability that a Poisson variable of mean lambda is at most k.
	 */
	public static float poissonCDF(final int k, final int lambda) {
		double term = Math.exp(-lambda);
		double sum = term;
		for (int i = 1; i <= k; i++) {
			term *= (double) lambda / i;
			sum += term;
		}
		return (float) sum;
	}
}
