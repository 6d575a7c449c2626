package com.ixledex.procedural.util;

public final class Randomizer {

	private Randomizer() {
	}

	/**
	 * Next state of a linear congruential generator modulo 2^32.
	 */
	public static int randomLCG(final int state) {
		return state * 1664525 + 1013904223;
	}

	/**
	 * Maps an LCG state to [0, 1) from its high 24 bits, the most random ones.
	 */
	public static float normalizeLCG(final int state) {
		return (state >>> 8) / 16777216f;
	}

	/**
	 * Van der Corput sequence in base 2: the bits of i mirrored after the binary point, in [0, 1).
	 * 1 gives 0.5, 2 gives 0.25, 3 gives 0.75.
	 */
	public static float randomVDC(final int i) {
		return (Integer.reverse(i) >>> 8) / 16777216f;
	}

	/**
	 * A value in [0, 1) fixed by the lattice point and the seed.
	 */
	public static float valueNoise(final int x, final int y, final int z, final int seed) {
		return normalizeLCG(randomLCG(Hasher.hashFNV(Hasher.hashFNV(x, y), Hasher.hashFNV(z, seed))));
	}
}
