package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * A bounding volume. Plane distances are signed, positive on the side the normal points to; frustum planes
 * point inward. Volumes are key frame data ({@link IData}).
 */
public interface IVolume<T extends IVolume<T>> extends IData<T> {
	/** Redeclared so that a raw IVolume clones and blends into an IVolume. */
	@Override
	T clone();

	@Override
	T interpolate(T a, T b, float factor);

	/** Returns a new volume enclosing this and <code>other</code>; neither is changed. */
	T concatenate(T other);

	IntersectTest intersectTest(T other);

	/** Inside lies wholly on the positive side, Outside wholly on or behind the plane. */
	IntersectTest intersectTest(Plane plane);

	/** False as soon as the volume lies wholly on or behind one plane. */
	boolean insideFrustum(Frustum frustum);

	/** <code>returnMax</code> true gives the center distance minus the extent along the normal, false plus it. */
	float distanceToPlane(Plane plane, boolean returnMax);

	/** Clamps <code>point</code> into the volume; <code>result</code> may be <code>point</code>. */
	Vec3 limitInVolume(Vec3 result, Vec3 point);

	/** Sets this to the axis aligned volume of its type enclosing <code>value</code> transformed by <code>matrix</code>. */
	T transform(T value, Mat4x4 matrix);
}
