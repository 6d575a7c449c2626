package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A reusable oriented volume for per-frame tests. The matrix is copied, so the caller may change its own afterwards.
 */
public final class MOrientedVolume extends OrientedVolume {

	public MOrientedVolume() {
	}

	/** @param matrix <code>null</code> stands for identity */
	public final MOrientedVolume internalSet(final IVolume<?> volume, final Mat4x4 matrix) {
		place(volume, matrix);
		return this;
	}
}
