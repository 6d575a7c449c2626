package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * One hit of a ray or sweep test, filled by the native library.
 */
public final class TestResult {

	float hitFraction;
	final Vec3 hitPoint = new Vec3();
	final Vec3 hitNormal = new Vec3();
	CollisionObject hitCollisionObject;

	/**
	 * Position of the hit along the test, 0 at the start and 1 at the end.
	 */
	public final float getHitFraction() {
		return this.hitFraction;
	}

	/**
	 * The hit point in world space; the vector itself, not a copy.
	 */
	public final Vec3 getHitPoint() {
		return this.hitPoint;
	}

	/**
	 * The surface normal at the hit in world space; the vector itself, not a copy.
	 */
	public final Vec3 getHitNormal() {
		return this.hitNormal;
	}

	public final CollisionObject getHitCollisionObject() {
		return this.hitCollisionObject;
	}

}
