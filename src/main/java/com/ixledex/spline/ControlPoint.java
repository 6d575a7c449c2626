package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/** A point of a {@link Spline}: its transform (position, and the orientation the spline computes). */
public final class ControlPoint {
	final Transform transform;
	/** Direction of the path at this point, or null to take it from the neighbouring points. */
	final Vec3 tangent;
	
	/** Keeps <code>transform</code> itself: {@link Spline#computeOrientation()} writes its rotation. */
	public ControlPoint(final Transform transform, final Vec3 tangent) {
		this.transform = transform;
		this.tangent = tangent == null ? null : tangent.clone();
	}
}
