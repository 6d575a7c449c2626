package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * One contact point between two objects, filled by the native library.
 */
public final class ContactPoints {

	CollisionObject collisionObjectA;
	CollisionObject collisionObjectB;
	final Vec3 positionWorldOnA = new Vec3();
	final Vec3 positionWorldOnB = new Vec3();
	final Vec3 normalWorldOnB = new Vec3();
	float distance;

	public final CollisionObject getCollisionObjectA() {
		return this.collisionObjectA;
	}

	public final CollisionObject getCollisionObjectB() {
		return this.collisionObjectB;
	}

	public final Vec3 getPositionWorldOnA() {
		return this.positionWorldOnA;
	}

	public final Vec3 getPositionWorldOnB() {
		return this.positionWorldOnB;
	}

	public final Vec3 getNormalWorldOnB() {
		return this.normalWorldOnB;
	}

	/**
	 * Negative when the objects penetrate.
	 */
	public final float getDistance() {
		return this.distance;
	}

}
