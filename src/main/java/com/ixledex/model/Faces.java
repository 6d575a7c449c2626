/*
 * Stores triangles in one flat int array, face f at indices 3f to 3f+2; get and set copy exactly
 * three ints between that slot and a Face or int array, and subRegion copies a run of faces into a
 * new Faces.
 */
package com.ixledex.model;

/** Triangles stored as three vertex indices each. */
public final class Faces {
	/** Number of triangles. */
	public final int count;
	/** 3 * count vertex indices. */
	public final int[] indices;
	
	public Faces(final int count) {
		this(count, new int[count * 3]);
	}
	
	/**
	 * Wraps indices without copying and without checking that it holds 3 * count ints.
	 */
	Faces(final int count, final int[] indices) {
		this.count = count;
		this.indices = indices;
	}
	
	public final int getNumFaces() {
		return this.count;
	}
	
	public final int getNumIndices() {
		return this.count * 3;
	}
	
	public final int[] raw() {
		return this.indices;
	}
	
	public final void get(final int face, final int[] out) {
		System.arraycopy(this.indices, face * 3, out, 0, 3);
	}
	
	public final Face get(final int face, final Face out) {
		System.arraycopy(this.indices, face * 3, out.indices, 0, 3);
		return out;
	}
	
	public final void set(final int face, final int[] corners) {
		System.arraycopy(corners, 0, this.indices, face * 3, 3);
	}
	
	public final void set(final int face, final Face value) {
		System.arraycopy(value.indices, 0, this.indices, face * 3, 3);
	}
	
	/** A copy of count faces from start on. */
	public final Faces subRegion(final int start, final int count) {
		final Faces f = new Faces(count);
		// For example, start 2 and count 4 copy the 12 ints from index 6 on; a range past the end
		// makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(this.indices, start * 3, f.indices, 0, count * 3);
		return f;
	}
}
