/*
 * Wraps a native ghost object for one shape: the constructor allocates it and stores this object
 * as its user pointer, setTransform passes the shape's own transform along with the origin, and
 * destroy clears that pointer, frees the native object and zeroes the handle.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;

/**
 * An object without contact response that only detects overlaps.
 */
public final class GhostObject extends CollisionObject {

	private long ghostObjectId;

	protected GhostObject(final PhysicWorld physicWorld, final CollisionShape collisionShape) {
		super(physicWorld);
		this.ghostObjectId = nAlloc(collisionShape.getCollisionShapeId());
		this.collisionShape = collisionShape;
		nSetUserPointer(this.ghostObjectId, this);
	}

	private static native long nAlloc(long collisionShapeId);

	@Override
	protected final long getCollisionObjectId() {
		return this.ghostObjectId;
	}

	/**
	 * Places the object origin; the shape sits at its own transform relative to it.
	 */
	public final void setTransform(final Transform transform) {
		// Fails once destroy has zeroed the handle.
		PhysicWorld.assertNotNull(this.ghostObjectId);
		PhysicWorld.assertNotNull(transform);
		nSetTransform(this.ghostObjectId, this.collisionShape.transform, transform);
	}

	private static native void nSetTransform(long ghostObjectId, Transform shapeTransform, Transform transform);

	@Override
	public final void destroy() {
		// A zero handle means the object was already destroyed, so repeated calls do nothing.
		if(this.ghostObjectId == 0) return;
		nSetUserPointer(this.ghostObjectId, null);
		nDelete(this.ghostObjectId);
		this.ghostObjectId = 0;
	}

	private static native void nDelete(long ghostObjectId);

}
