/*
 * Axis aligned bounding box kept as two corner vectors that the mutating methods overwrite in
 * place rather than replace. Plane and frustum tests reduce the box to the signed plane distance
 * of its center and its half extent projected on the plane normal, so the box is behind a plane
 * when center distance plus extent is at most zero. Scratch vectors and matrices come from
 * MemoryAllocator and are freed before the allocating method returns. transform reads everything
 * it needs from value before writing this box.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * Axis aligned box between <code>min</code> and <code>max</code>, both inclusive.
 */
public final class Box implements IVolume<Box> {

	/**
	 * The corner objects themselves never change; set, setCenterAndSize, transform and interpolate
	 * write their components.
	 */
	private final Vec3 min;
	private final Vec3 max;

	/** A box of zero size at the origin. */
	public static Box empty() {
		return new Box(Vec3.ZERO, Vec3.ZERO);
	}

	/** min at +MAX and max at -MAX, so the first point merged with min/max sets both corners. */
	public static Box notInitialized() {
		return new Box(Vec3.MAX_VALUE, Vec3.MIN_VALUE);
	}

	public Box(final Vec3 min, final Vec3 max) {
		this.min = min.clone();
		this.max = max.clone();
	}

	@Override
	public final String toString() {
		return "Box(" + this.min + "; " + this.max + ")";
	}

	@Override
	public final Box clone() {
		return new Box(this.min, this.max);
	}

	public final Box set(final Box value) {
		this.min.set(value.min);
		this.max.set(value.max);
		return this;
	}

	/** The live corner, changing it changes the box. */
	public final Vec3 getMin() {
		return this.min;
	}

	/** The live corner, changing it changes the box. */
	public final Vec3 getMax() {
		return this.max;
	}

	public final Vec3 getCenter(final Vec3 result) {
		// Writes (min + max) / 2 into result and returns it; min (0,0,0), max (2,4,6) gives
		// (1,2,3).
		return result.add(this.min, this.max).multiply(0.5f);
	}

	public final Vec3 getSize(final Vec3 result) {
		// An inverted box, with max below min on an axis, gives a negative size there.
		return result.subtract(this.max, this.min);
	}

	public final float getVolume() {
		// A flat box such as empty() gives 0; one inverted axis makes the product negative.
		return (this.max.x - this.min.x) * (this.max.y - this.min.y) * (this.max.z - this.min.z);
	}

	public final Box setCenterAndSize(final Vec3 center, final Vec3 size) {
		// The inputs are copied to locals first, so center or size may be this box's own min or
		// max; center (1,1,1), size (2,4,0) gives min (0,-1,1), max (2,3,1).
		final float cx = center.x, cy = center.y, cz = center.z;
		final float hx = size.x * 0.5f, hy = size.y * 0.5f, hz = size.z * 0.5f;
		this.min.set(cx - hx, cy - hy, cz - hz);
		this.max.set(cx + hx, cy + hy, cz + hz);
		return this;
	}

	@Override
	public final Box concatenate(final Box other) {
		// The clone only supplies a new Box; both corners are then overwritten with component-wise
		// minima and maxima, so x ranges 0..1 and 2..3 give 0..3.
		final Box result = this.clone();
		result.min.min(this.min, other.min);
		result.max.max(this.max, other.max);
		return result;
	}

	/**
	 * Inside when this box lies within <code>other</code> (shared faces allowed), Outside when they are apart, faces
	 * that only touch give Intersect.
	 */
	@Override
	public final IntersectTest intersectTest(final Box other) {
		// Strict comparisons: faces that merely touch, such as this.max.x == other.min.x, fall
		// through to Intersect.
		if (this.min.x > other.max.x || this.max.x < other.min.x || this.min.y > other.max.y || this.max.y < other.min.y
				|| this.min.z > other.max.z || this.max.z < other.min.z) return IntersectTest.Outside;
		// Equal boxes count as Inside.
		if (this.min.x >= other.min.x && this.max.x <= other.max.x && this.min.y >= other.min.y && this.max.y <= other.max.y
				&& this.min.z >= other.min.z && this.max.z <= other.max.z) return IntersectTest.Inside;
		return IntersectTest.Intersect;
	}

	@Override
	public final IntersectTest intersectTest(final Plane plane) {
		// Distance 3 with extent 1 gives Inside, 0.5 gives Intersect, -1 gives Outside because -1
		// + 1 is not above 0.
		final float distance = centerDistance(plane);
		final float extent = extent(plane);
		if (distance + extent <= 0) return IntersectTest.Outside;
		return (distance - extent < 0) ? IntersectTest.Intersect : IntersectTest.Inside;
	}

	@Override
	public final boolean insideFrustum(final Frustum frustum) {
		// Each plane is tested on its own, so a box behind no single plane passes even if it lies
		// beyond a frustum corner.
		for (int i = 0; i < 6; i++) {
			final Plane plane = frustum.getPlane(i);
			if (centerDistance(plane) + extent(plane) <= 0) return false;
		}
		return true;
	}

	@Override
	public final float distanceToPlane(final Plane plane, final boolean returnMax) {
		final float distance = centerDistance(plane);
		final float extent = extent(plane);
		// Distance 5 with extent 2 gives 3 when returnMax is true and 7 when false: the least and
		// greatest signed distance of the box's points.
		return returnMax ? distance - extent : distance + extent;
	}

	/** Half the box's projection on the plane normal. */
	private float extent(final Plane plane) {
		// For normal (0,1,0) and size (2,4,6) the extent is 2; with a unit normal it is the
		// largest distance of a corner from the center along the normal.
		final Vec3 n = plane.getNormal();
		return 0.5f * (MathFunc.abs(n.x) * (this.max.x - this.min.x) + MathFunc.abs(n.y) * (this.max.y - this.min.y)
				+ MathFunc.abs(n.z) * (this.max.z - this.min.z));
	}

	private float centerDistance(final Plane plane) {
		// A pooled vector receives the center so that neither corner is overwritten.
		final Vec3 center = MemoryAllocator.allocVec3();
		final float distance = plane.distance(getCenter(center));
		MemoryAllocator.free(center);
		return distance;
	}

	@Override
	public final Vec3 limitInVolume(final Vec3 result, final Vec3 point) {
		// All three clamped values are computed before set, so result may be point; a point
		// already inside comes back unchanged.
		return result.set(MathFunc.clamp(point.x, this.min.x, this.max.x), MathFunc.clamp(point.y, this.min.y, this.max.y),
				MathFunc.clamp(point.z, this.min.z, this.max.z));
	}

	/** Encloses the eight transformed corners: center moved, half size through |3x3|. value may be this. */
	@Override
	public final Box transform(final Box value, final Mat4x4 matrix) {
		// A 90 degree turn about z keeps half (1,1,0) as (1,1,0); a uniform scale of 2 doubles it,
		// and translation moves only the center.
		final Vec3 center = MemoryAllocator.allocVec3();
		final Vec3 half = MemoryAllocator.allocVec3();
		final Mat4x4 abs = MemoryAllocator.allocMat();
		value.getCenter(center);
		value.getSize(half).multiply(0.5f);
		matrix.multiply(center, center);
		// The absolute value is taken on a pooled copy, not on matrix itself.
		abs.set(matrix).abs3x3().transform(half, half);
		this.min.subtract(center, half);
		this.max.add(center, half);
		MemoryAllocator.free(center);
		MemoryAllocator.free(half);
		MemoryAllocator.free(abs);
		return this;
	}

	@Override
	public final Box interpolate(final Box a, final Box b, final float factor) {
		// Corners blend independently, so factor 0 gives a and 1 gives b.
		this.min.interpolate(a.min, b.min, factor);
		this.max.interpolate(a.max, b.max, factor);
		return this;
	}
}
