package com.ixledex.visibility;

import com.ixledex.math.Circle;
import com.ixledex.math.Interpolator;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public final class Sphere implements IVolume<Sphere> {

	private final Vec3 center;
	private float radius;

	/** A sphere of radius 0 at the origin. */
	public static Sphere empty() {
		return new Sphere(Vec3.ZERO, 0f);
	}

	public Sphere(final Vec3 center, final float radius) {
		this.center = center.clone();
		this.radius = radius;
	}

	@Override
	public final String toString() {
		return "Sphere(" + this.center + "; " + this.radius + ")";
	}

	@Override
	public final Sphere clone() {
		return new Sphere(this.center, this.radius);
	}

	public final Sphere set(final Sphere value) {
		this.center.set(value.center);
		this.radius = value.radius;
		return this;
	}

	/** The live center, changing it moves the sphere. */
	public final Vec3 getCenter() {
		return this.center;
	}

	public final Vec3 getCenter(final Vec3 result) {
		return result.set(this.center);
	}

	public final float getRadius() {
		return this.radius;
	}

	public final void setRadius(final float radius) {
		this.radius = radius;
	}

	/** The smallest sphere holding both: the larger one when it contains the other. */
	@Override
	public final Sphere concatenate(final Sphere other) {
		final float distance = this.center.distance(other.center);
		if (distance + other.radius <= this.radius) return this.clone();
		if (distance + this.radius <= other.radius) return other.clone();
		final float radius = (distance + this.radius + other.radius) * 0.5f;
		final Sphere result = this.clone();
		result.center.interpolate(this.center, other.center, (radius - this.radius) / distance);
		result.radius = radius;
		return result;
	}

	/** Inside when this sphere lies within <code>other</code> (touching from inside allowed); touching from outside gives Intersect. */
	@Override
	public final IntersectTest intersectTest(final Sphere other) {
		final float distance = this.center.distance(other.center);
		if (distance > this.radius + other.radius) return IntersectTest.Outside;
		return (distance + this.radius <= other.radius) ? IntersectTest.Inside : IntersectTest.Intersect;
	}

	@Override
	public final IntersectTest intersectTest(final Plane plane) {
		final float distance = plane.distance(this.center);
		if (distance + this.radius <= 0) return IntersectTest.Outside;
		return (distance - this.radius < 0) ? IntersectTest.Intersect : IntersectTest.Inside;
	}

	@Override
	public final boolean insideFrustum(final Frustum frustum) {
		for (int i = 0; i < 6; i++)
			if (frustum.getPlane(i).distance(this.center) + this.radius <= 0) return false;
		return true;
	}

	@Override
	public final float distanceToPlane(final Plane plane, final boolean returnMax) {
		final float distance = plane.distance(this.center);
		return returnMax ? distance - this.radius : distance + this.radius;
	}

	@Override
	public final Vec3 limitInVolume(final Vec3 result, final Vec3 point) {
		final Vec3 delta = MemoryAllocator.allocVec3().subtract(point, this.center);
		if (delta.magnitudeSqr() > this.radius * this.radius) result.add(this.center, delta.magnitude(this.radius));
		else result.set(point);
		MemoryAllocator.free(delta);
		return result;
	}

	/** The center is transformed and the radius grows by the largest axis scale. value may be this. */
	@Override
	public final Sphere transform(final Sphere value, final Mat4x4 matrix) {
		final Vec3 scale = matrix.getScale3x3(MemoryAllocator.allocVec3());
		this.radius = value.radius * MathFunc.max(scale.x, MathFunc.max(scale.y, scale.z));
		matrix.multiply(this.center, value.center);
		MemoryAllocator.free(scale);
		return this;
	}

	@Override
	public final Sphere interpolate(final Sphere a, final Sphere b, final float factor) {
		this.center.interpolate(a.center, b.center, factor);
		this.radius = Interpolator.interpolate(a.radius, b.radius, factor);
		return this;
	}

	/**
	 * @return the points where the line crosses the surface, ordered along the line direction: none, one for a
	 *         tangent line, or two
	 */
	public final Vec3[] intersection(final Line line) {
		final Vec3 offset = new Vec3().subtract(line.origin, this.center);
		final float along = offset.dot(line.direction);
		final float discriminant = along * along - (offset.magnitudeSqr() - this.radius * this.radius);
		if (discriminant < 0) return new Vec3[0];
		if (discriminant == 0) return new Vec3[] { new Vec3().addScale(line.origin, line.direction, -along) };
		final float root = MathFunc.sqrt(discriminant);
		return new Vec3[] { new Vec3().addScale(line.origin, line.direction, -along - root),
				new Vec3().addScale(line.origin, line.direction, -along + root) };
	}

	/**
	 * The circle where both surfaces meet, its normal pointing from this center to the other. Spheres that do not
	 * meet give a circle of radius 0 on the line between the centers; concentric spheres give <code>null</code>.
	 */
	public final Circle intersection(final Sphere other) {
		final Vec3 axis = new Vec3().subtract(other.center, this.center);
		final float distance = axis.magnitude();
		if (distance == 0) return null;
		// distance of the circle's plane from this center
		final float along = (distance * distance + this.radius * this.radius - other.radius * other.radius) / (2 * distance);
		final float radiusSqr = this.radius * this.radius - along * along;
		return new Circle(new Vec3().addScale(this.center, axis, along / distance), axis, radiusSqr > 0 ? MathFunc.sqrt(radiusSqr) : 0f);
	}
}
