package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A cullable with cullable children, placed by its own matrix relative to its parent.
 */
public interface ICullableNode extends ICullable {
	Iterable<? extends ICullable> getCullableNodes();

	/**
	 * Fills <code>out</code> with the local matrix; returns <code>null</code> for identity.
	 */
	Mat4x4 getMatrix(Mat4x4 out);
}
