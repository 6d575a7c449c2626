package com.ixledex.procedural.util;

public final class Hasher {

	private Hasher() {
	}

	/**
	 * 32-bit FNV-1a hash of the eight bytes of a and b, low byte first.
	 */
	public static int hashFNV(final int a, final int b) {
		int h = 0x811C9DC5;
		for (int i = 0; i < 32; i += 8) {
			h = (h ^ ((a >>> i) & 0xFF)) * 0x01000193;
		}
		for (int i = 0; i < 32; i += 8) {
			h = (h ^ ((b >>> i) & 0xFF)) * 0x01000193;
		}
		return h;
	}
}
