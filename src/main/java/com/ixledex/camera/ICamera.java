package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * A point of view given by its look-at (modelview) matrix.
 */
public interface ICamera {
	/**
	 * Writes the look-at matrix into result and returns it.
	 */
	Mat4x4 getLookAt(Mat4x4 result);
}
