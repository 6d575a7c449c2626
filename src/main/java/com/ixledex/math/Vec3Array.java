package com.ixledex.math;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Objects;

/**
 * Fixed number of 3-float vectors in one flat float[] (x, y, z per element). raw() is the live
 * storage handed to GL buffers, native code and streams, so its size is exactly length * 3 when
 * built from a count.
 */
public final class Vec3Array {
	public final int length;
	private final float[] data;
	
	public Vec3Array(final int length) {
		this(new float[length * 3]);
	}
	
	/** Wraps data without copying. A trailing partial vector is not counted in length. */
	public Vec3Array(final float[] data) {
		this.data = data;
		this.length = data.length / 3;
	}
	
	public final float[] raw() {
		return this.data;
	}
	
	private final int offset(final int i) {
		return Objects.checkIndex(i, this.length) * 3;
	}
	
	public final Vec3 get(final int i, final Vec3 out) {
		final int o = this.offset(i);
		out.set(this.data[o], this.data[o + 1], this.data[o + 2]);
		return out;
	}
	
	public final void set(final int i, final Vec3 v) {
		final int o = this.offset(i);
		this.data[o] = v.x;
		this.data[o + 1] = v.y;
		this.data[o + 2] = v.z;
	}
	
	public final void setX(final int i, final float x) { this.data[this.offset(i)] = x; }
	
	public final void setY(final int i, final float y) { this.data[this.offset(i) + 1] = y; }
	
	public final void setZ(final int i, final float z) { this.data[this.offset(i) + 2] = z; }
	
	/** Copies element srcIndex of src into element dstIndex of this. */
	public final void set(final Vec3Array src, final int srcIndex, final int dstIndex) {
		System.arraycopy(src.data, src.offset(srcIndex), this.data, this.offset(dstIndex), 3);
	}
	
	/** Copies src's elements from srcIndex to its end into this, starting at dstIndex. */
	public final void setElements(final Vec3Array src, final int srcIndex, final int dstIndex) {
		final int count = src.length - srcIndex;
		Objects.checkFromIndexSize(dstIndex, count, this.length);
		System.arraycopy(src.data, src.offset(srcIndex), this.data, dstIndex * 3, count * 3);
	}
	
	/** Copies as many floats as both arrays hold; the rest of this is left unchanged. */
	public final void setElements(final float[] values) {
		System.arraycopy(values, 0, this.data, 0, Math.min(values.length, this.length * 3));
	}
	
	public final void setElements(final Array<Vec3> values) {
		for(int i = 0, n = values.size(); i < n; i++) {
			this.set(i, values.get(i));
		}
	}
	
	public final void setZero() {
		Arrays.fill(this.data, 0, this.length * 3, 0.0f);
	}
	
	public final void setZero(final int i) {
		final int o = this.offset(i);
		Arrays.fill(this.data, o, o + 3, 0.0f);
	}
	
	/** Adds v to every element. */
	public final void add(final Vec3 v) {
		for(int o = 0, n = this.length * 3; o < n; o += 3) {
			this.data[o] += v.x;
			this.data[o + 1] += v.y;
			this.data[o + 2] += v.z;
		}
	}
	
	/** Adds v to element i, e.g. to accumulate normals. */
	public final void add(final int i, final Vec3 v) {
		final int o = this.offset(i);
		this.data[o] += v.x;
		this.data[o + 1] += v.y;
		this.data[o + 2] += v.z;
	}
	
	/** Element-wise this - other; other must have the same length. */
	public final void subtract(final Vec3Array other) {
		checkLength(this.length, other.length);
		subtract(this.data, other.data, this.length * 3);
	}
	
	/** Scales every element per component by s. */
	public final void multiply(final Vec3 s) {
		for(int o = 0, n = this.length * 3; o < n; o += 3) {
			this.data[o] *= s.x;
			this.data[o + 1] *= s.y;
			this.data[o + 2] *= s.z;
		}
	}
	
	/** Transforms every element as a point (with translation), then optionally normalizes it. */
	public final void multiply(final Mat4x4 mat, final boolean normalize) {
		this.apply(mat, 1.0f, normalize);
	}
	
	/** Transforms every element as a direction (no translation), then optionally normalizes it. */
	public final void transform(final Mat4x4 mat, final boolean normalize) {
		this.apply(mat, 0.0f, normalize);
	}
	
	private final void apply(final Mat4x4 mat, final float w, final boolean normalize) {
		final float[] m = mat.m;
		for(int i = 0, o = 0; i < this.length; i++, o += 3) {
			final float x = this.data[o];
			final float y = this.data[o + 1];
			final float z = this.data[o + 2];
			this.data[o] = m[0]*x + m[4]*y + m[8]*z + m[12]*w;
			this.data[o + 1] = m[1]*x + m[5]*y + m[9]*z + m[13]*w;
			this.data[o + 2] = m[2]*x + m[6]*y + m[10]*z + m[14]*w;
			if(normalize) this.normalize(i);
		}
	}
	
	/** Scales element i to unit length; a zero vector stays zero. */
	public final void normalize(final int i) {
		final int o = this.offset(i);
		final float x = this.data[o];
		final float y = this.data[o + 1];
		final float z = this.data[o + 2];
		final float len = (float) Math.sqrt(x*x + y*y + z*z);
		if(len > 0.0f) {
			this.data[o] = x / len;
			this.data[o + 1] = y / len;
			this.data[o + 2] = z / len;
		}
	}
	
	/** Converts z-up to y-up: (x, y, z) becomes (x, z, -y). */
	public final void swapAxis() {
		for(int o = 0, n = this.length * 3; o < n; o += 3) {
			final float y = this.data[o + 1];
			this.data[o + 1] = this.data[o + 2];
			this.data[o + 2] = -y;
		}
	}
	
	/** this = a + (b - a) * alpha per element; a or b may be this. All lengths must match. */
	public final Vec3Array interpolate(final Vec3Array a, final Vec3Array b, final float alpha, final boolean normalize) {
		checkLength(this.length, a.length);
		checkLength(this.length, b.length);
		interpolate(this.data, a.data, b.data, alpha, this.length * 3);
		if(normalize) {
			for(int i = 0; i < this.length; i++) this.normalize(i);
		}
		return this;
	}
	
	/** New array of the count elements whose keep flag is set, in order. */
	public final Vec3Array filter(final boolean[] keep, final int count) {
		final Vec3Array out = new Vec3Array(count);
		for(int i = 0, j = 0; i < this.length; i++) {
			if(keep[i]) out.set(this, i, j++);
		}
		return out;
	}
	
	@Override
	public final Vec3Array clone() {
		return new Vec3Array(Arrays.copyOf(this.data, this.length * 3));
	}
	
	static final void checkLength(final int expected, final int actual) {
		if(expected != actual) throw new IllegalArgumentException("length " + actual + " != " + expected);
	}
	
	/** dst -= src over the first n floats (also serves Vec2Array). */
	static final void subtract(final float[] dst, final float[] src, final int n) {
		for(int o = 0; o < n; o++) dst[o] -= src[o];
	}
	
	/** dst = a + (b - a) * alpha over the first n floats (also serves Vec2Array). */
	static final void interpolate(final float[] dst, final float[] a, final float[] b, final float alpha, final int n) {
		for(int o = 0; o < n; o++) dst[o] = a[o] + (b[o] - a[o]) * alpha;
	}
}
