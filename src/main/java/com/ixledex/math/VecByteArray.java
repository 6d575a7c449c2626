package com.ixledex.math;

import java.util.Arrays;
import java.util.Objects;

/**
 * Fixed number of byte vectors (e.g. RGBA colors) of numComponents bytes each, in one flat
 * byte[].
 */
public final class VecByteArray {
	public final int numComponents;
	public final int length;
	private final byte[] data;
	
	public VecByteArray(final int numComponents, final int length) {
		this(numComponents, new byte[numComponents * length]);
	}
	
	/** Wraps data without copying. A trailing partial vector is not counted in length. */
	public VecByteArray(final int numComponents, final byte[] data) {
		if(numComponents <= 0) throw new IllegalArgumentException("numComponents " + numComponents);
		this.numComponents = numComponents;
		this.data = data;
		this.length = data.length / numComponents;
	}
	
	public final byte[] raw() {
		return this.data;
	}
	
	private final int offset(final int i) {
		return Objects.checkIndex(i, this.length) * this.numComponents;
	}
	
	/** Copies element i into the first numComponents bytes of out. */
	public final byte[] get(final int i, final byte[] out) {
		System.arraycopy(this.data, this.offset(i), out, 0, this.numComponents);
		return out;
	}
	
	/** Sets element i from the first numComponents bytes of v. */
	public final void set(final int i, final byte[] v) {
		System.arraycopy(v, 0, this.data, this.offset(i), this.numComponents);
	}
	
	/** Copies element srcIndex of src into element dstIndex of this; component counts must match. */
	public final void set(final VecByteArray src, final int srcIndex, final int dstIndex) {
		Vec3Array.checkLength(this.numComponents, src.numComponents);
		System.arraycopy(src.data, src.offset(srcIndex), this.data, this.offset(dstIndex), this.numComponents);
	}
	
	/** Copies src's elements from srcIndex to its end into this, starting at dstIndex. */
	public final void setElements(final VecByteArray src, final int srcIndex, final int dstIndex) {
		Vec3Array.checkLength(this.numComponents, src.numComponents);
		final int count = src.length - srcIndex;
		Objects.checkFromIndexSize(dstIndex, count, this.length);
		System.arraycopy(src.data, src.offset(srcIndex), this.data, dstIndex * this.numComponents, count * this.numComponents);
	}
	
	/** New array of the count elements whose keep flag is set, in order. */
	public final VecByteArray filter(final boolean[] keep, final int count) {
		final VecByteArray out = new VecByteArray(this.numComponents, count);
		for(int i = 0, j = 0; i < this.length; i++) {
			if(keep[i]) out.set(this, i, j++);
		}
		return out;
	}
}
