package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.memory.MemoryAllocator;

/**
 * Six planes with unit normals pointing inward, in the order left, right, bottom, top, near, far.
 */
public final class Frustum {

	private final Plane[] planes = new Plane[6];

	public Frustum() {
		for (int i = 0; i < 6; i++) this.planes[i] = new Plane();
	}

	/**
	 * Extracts the planes from the rows of projection * view; they are then in the space that view transforms from.
	 */
	public final Frustum update(final Mat4x4 projection, final Mat4x4 view) {
		final Mat4x4 clip = MemoryAllocator.allocMat();
		final float[] m = clip.multiply(projection, view).m;
		for (int i = 0; i < 6; i++) {
			// plane i is row 3 plus (even i) or minus (odd i) row i / 2; row r is m[r], m[4 + r], m[8 + r], m[12 + r]
			final int row = i >> 1;
			final float sign = ((i & 1) == 0) ? 1f : -1f;
			this.planes[i].set(m[3] + sign * m[row], m[7] + sign * m[4 + row], m[11] + sign * m[8 + row], m[15] + sign * m[12 + row]);
		}
		MemoryAllocator.free(clip);
		return this;
	}

	public final Frustum set(final Frustum frustum) {
		for (int i = 0; i < 6; i++) {
			final Plane plane = frustum.planes[i];
			this.planes[i].set(plane.getA(), plane.getB(), plane.getC(), plane.getD());
		}
		return this;
	}

	/** @param index 0 left, 1 right, 2 bottom, 3 top, 4 near, 5 far */
	public final Plane getPlane(final int index) {
		return this.planes[index];
	}
}
