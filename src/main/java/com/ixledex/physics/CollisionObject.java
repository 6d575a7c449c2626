package com.ixledex.physics;

/**
 * Base of everything that can be put into a PhysicWorld. The native object keeps a weak
 * reference to this Java object (see nSetUserPointer), so tests can report it.
 */
public abstract class CollisionObject implements INative {

	/**
	 * Bullet's activation states, in the order of their native values 1 to 5.
	 */
	public enum ActivationState {
		activeTag, islandSleeping, wantsDeactivation, disableDeactivation, disableSimulation
	}

	protected final PhysicWorld physicWorld;
	protected CollisionShape collisionShape;

	protected CollisionObject(final PhysicWorld physicWorld) {
		this.physicWorld = physicWorld;
	}

	/**
	 * The native object handle, 0 once destroyed.
	 */
	protected abstract long getCollisionObjectId();

	public final CollisionShape getCollisionShape() {
		return this.collisionShape;
	}

	public void setCollisionShape(final CollisionShape shape) {
		PhysicWorld.assertNotNull(shape);
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		nSetCollisionShape(id, shape.getCollisionShapeId());
		this.collisionShape = shape;
	}

	private static native void nSetCollisionShape(long collisionObjectId, long collisionShapeId);

	/**
	 * False for objects that only detect overlaps, such as ghost objects.
	 */
	public final boolean hasContactResponse() {
		final long id = getCollisionObjectId();
		PhysicWorld.assertNotNull(id);
		return nHasContactResponse(id);
	}

	private static native boolean nHasContactResponse(long collisionObjectId);

	/**
	 * Links the native object to a Java object (null removes the link).
	 */
	protected static native void nSetUserPointer(long collisionObjectId, Object object);

}
