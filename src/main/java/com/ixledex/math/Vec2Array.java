package com.ixledex.math;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Objects;

/**
 * Fixed number of 2-float vectors in one flat float[] (x, y per element); see Vec3Array for the
 * storage rules.
 */
public final class Vec2Array {
	public final int length;
	private final float[] data;
	
	public Vec2Array(final int length) {
		this(new float[length * 2]);
	}
	
	/** Wraps data without copying. A trailing odd float is not counted in length. */
	public Vec2Array(final float[] data) {
		this.data = data;
		this.length = data.length / 2;
	}
	
	public final float[] raw() {
		return this.data;
	}
	
	private final int offset(final int i) {
		return Objects.checkIndex(i, this.length) * 2;
	}
	
	public final Vec2 get(final int i, final Vec2 out) {
		final int o = this.offset(i);
		out.set(this.data[o], this.data[o + 1]);
		return out;
	}
	
	public final void set(final int i, final Vec2 v) {
		final int o = this.offset(i);
		this.data[o] = v.x;
		this.data[o + 1] = v.y;
	}
	
	/** Copies element srcIndex of src into element dstIndex of this. */
	public final void set(final Vec2Array src, final int srcIndex, final int dstIndex) {
		System.arraycopy(src.data, src.offset(srcIndex), this.data, this.offset(dstIndex), 2);
	}
	
	/** Copies src's elements from srcIndex to its end into this, starting at dstIndex. */
	public final void setElements(final Vec2Array src, final int srcIndex, final int dstIndex) {
		final int count = src.length - srcIndex;
		Objects.checkFromIndexSize(dstIndex, count, this.length);
		System.arraycopy(src.data, src.offset(srcIndex), this.data, dstIndex * 2, count * 2);
	}
	
	/** Copies as many floats as both arrays hold; the rest of this is left unchanged. */
	public final void setElements(final float[] values) {
		System.arraycopy(values, 0, this.data, 0, Math.min(values.length, this.length * 2));
	}
	
	public final void setElements(final Array<Vec2> values) {
		for(int i = 0, n = values.size(); i < n; i++) {
			this.set(i, values.get(i));
		}
	}
	
	/** Adds v to element i. */
	public final void add(final int i, final Vec2 v) {
		final int o = this.offset(i);
		this.data[o] += v.x;
		this.data[o + 1] += v.y;
	}
	
	/** Element-wise this - other; other must have the same length. */
	public final void subtract(final Vec2Array other) {
		Vec3Array.checkLength(this.length, other.length);
		Vec3Array.subtract(this.data, other.data, this.length * 2);
	}
	
	/** this = a + (b - a) * alpha per element; a or b may be this. All lengths must match. */
	public final Vec2Array interpolate(final Vec2Array a, final Vec2Array b, final float alpha) {
		Vec3Array.checkLength(this.length, a.length);
		Vec3Array.checkLength(this.length, b.length);
		Vec3Array.interpolate(this.data, a.data, b.data, alpha, this.length * 2);
		return this;
	}
	
	/** New array of the count elements whose keep flag is set, in order. */
	public final Vec2Array filter(final boolean[] keep, final int count) {
		final Vec2Array out = new Vec2Array(count);
		for(int i = 0, j = 0; i < this.length; i++) {
			if(keep[i]) out.set(this, i, j++);
		}
		return out;
	}
	
	@Override
	public final Vec2Array clone() {
		return new Vec2Array(Arrays.copyOf(this.data, this.length * 2));
	}
}
