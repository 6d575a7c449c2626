package com.ixledex.math;

import java.util.Objects;

/**
 * Fixed number of 4x4 matrices in one flat column-major float[] (16 floats each), laid out as a
 * GLSL mat4 array uniform expects.
 */
public final class Mat4x4Array {
	public final int length;
	private final float[] data;
	
	public Mat4x4Array(final int length) {
		this.data = new float[length * 16];
		this.length = length;
	}
	
	public final float[] raw() {
		return this.data;
	}
	
	public final void set(final int i, final Mat4x4 mat) {
		System.arraycopy(mat.m, 0, this.data, Objects.checkIndex(i, this.length) * 16, 16);
	}
}
