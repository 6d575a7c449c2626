package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * The modelview matrix of a view, identity until changed through {@link #getMatrix()}.
 */
public final class Modelview implements ICamera {
	private final Mat4x4 matrix = Mat4x4.identity();
	
	/**
	 * @return the matrix itself, not a copy
	 */
	public Mat4x4 getMatrix() {
		return this.matrix;
	}
	
	@Override
	public Mat4x4 getLookAt(final Mat4x4 result) {
		return result.set(this.matrix);
	}
}
