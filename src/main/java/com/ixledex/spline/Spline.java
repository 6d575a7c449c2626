package com.ixledex.spline;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/** A path through control points in order. */
public final class Spline {
	private final Array<ControlPoint> points = new Array<>();
	
	/** Inserts <code>point</code> at <code>index</code>; an index past the end appends it. */
	public final void add(final ControlPoint point, final int index) {
		this.points.add(MathFunc.min(MathFunc.max(index, 0), this.points.size()), point);
	}
	
	/**
	 * Turns each point to look along the path, in the look-at convention (forward is -z, up is y, or z where the
	 * path runs along y). The direction is the point's tangent if given, else from the previous to the next point
	 * (one-sided at the ends). A point without direction keeps its rotation.
	 */
	public final void computeOrientation() {
		final int n = this.points.size();
		final Vec3 prev = new Vec3();
		final Vec3 next = new Vec3();
		final Vec3 direction = new Vec3();
		final Mat4x4 lookAt = new Mat4x4();
		final Quat rotation = new Quat();
		for(int i = 0; i < n; i++) {
			final ControlPoint point = this.points.get(i);
			if(point.tangent != null) {
				direction.set(point.tangent);
			} else {
				this.points.get(MathFunc.max(i - 1, 0)).transform.getPosition(prev);
				this.points.get(MathFunc.min(i + 1, n - 1)).transform.getPosition(next);
				direction.subtract(next, prev);
			}
			final float length = direction.magnitude();
			if(length == 0f)
				continue;
			final Vec3 up = MathFunc.abs(direction.y) > 0.999f * length ? Vec3.AXIS_Z : Vec3.AXIS_Y;
			lookAt.lookAt(Vec3.ZERO, direction, up);
			point.transform.setRotation(lookAt.getLookAtRotation(rotation));
		}
	}
}
