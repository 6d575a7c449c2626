/*
 * Holds one triangle's three vertex indices; Faces copies this package-visible array directly, and
 * set returns this for chaining.
 */
package com.ixledex.model;

/** A triangle: three vertex indices. */
public final class Face {
	final int[] indices = new int[3];
	
	public final int getIndice(final int corner) {
		return this.indices[corner];
	}
	
	public final Face set(final int a, final int b, final int c) {
		this.indices[0] = a;
		this.indices[1] = b;
		this.indices[2] = c;
		return this;
	}
}
