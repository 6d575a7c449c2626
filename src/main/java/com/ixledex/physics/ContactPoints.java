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

}
