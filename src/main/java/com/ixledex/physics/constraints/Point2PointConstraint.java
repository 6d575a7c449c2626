package com.ixledex.physics.constraints;

import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.RigidBody;

/**
 * Joins a point of body A to a point of body B (a ball joint). Pivots are relative to the centre
 * of each body's shape.
 */
public final class Point2PointConstraint extends Constraint {

	public Point2PointConstraint(final RigidBody rigidBodyA, final RigidBody rigidBodyB, final Vec3 pivotInA, final Vec3 pivotInB) {
		super(nAlloc(getRigidBodyId(rigidBodyA), getRigidBodyId(rigidBodyB), pivotInA, pivotInB), rigidBodyA, rigidBodyB);
	}

	private static native long nAlloc(long rigidBodyIdA, long rigidBodyIdB, Vec3 pivotInA, Vec3 pivotInB);

}
