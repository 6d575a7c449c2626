package com.ixledex.physics;

/**
 * A native constraint between two rigid bodies; it acts once added to the world.
 */
public abstract class Constraint implements INative {

	private long typedConstraintId;
	private final RigidBody rigidBodyA;
	private final RigidBody rigidBodyB;
	private boolean collisionBetweenLinkedBodies = true;

	protected Constraint(final long typedConstraintId, final RigidBody rigidBodyA, final RigidBody rigidBodyB) {
		PhysicWorld.assertNotNull(typedConstraintId);
		this.typedConstraintId = typedConstraintId;
		this.rigidBodyA = rigidBodyA;
		this.rigidBodyB = rigidBodyB;
	}

	/**
	 * The native handle of a body, for subclasses in other packages.
	 */
	protected static final long getRigidBodyId(final RigidBody rigidBody) {
		final long id = rigidBody.getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		return id;
	}

	public final long getTypedConstraintId() {
		return this.typedConstraintId;
	}

	public final RigidBody getRigidBodyA() {
		return this.rigidBodyA;
	}

	public final RigidBody getRigidBodyB() {
		return this.rigidBodyB;
	}

	/**
	 * Read when the constraint is added to the world; true by default.
	 */
	public final boolean isCollisionBetweenLinkedBodies() {
		return this.collisionBetweenLinkedBodies;
	}

	public final void setCollisionBetweenLinkedBodys(final boolean collision) {
		this.collisionBetweenLinkedBodies = collision;
	}

	/**
	 * The constraint must have been removed from the world first.
	 */
	@Override
	public final void destroy() {
		if(this.typedConstraintId == 0) return;
		nDelete(this.typedConstraintId);
		this.typedConstraintId = 0;
	}

	private static native void nDelete(long typedConstraintId);

}
