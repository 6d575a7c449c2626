package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * A body moved by the simulation. Its transform places the body origin; the native world
 * transform places the centre of its shape, which is the transform times the shape transform.
 */
public class RigidBody extends CollisionObject {

	private long rigidBodyId;
	private final float mass;

	/**
	 * A mass of 0 makes a static body. Without calculateInertia the body does not rotate.
	 */
	protected RigidBody(final PhysicWorld physicWorld, final CollisionShape collisionShape, final float mass, final Transform transform, final boolean calculateInertia) {
		super(physicWorld);
		PhysicWorld.assertNotNull(collisionShape);
		PhysicWorld.assertNotNull(transform);
		this.mass = mass;
		this.collisionShape = collisionShape;
		this.rigidBodyId = nAlloc(collisionShape.getCollisionShapeId(), mass, collisionShape.transform, transform, calculateInertia);
		nSetUserPointer(this.rigidBodyId, this);
	}

	private static native long nAlloc(long collisionShapeId, float mass, Transform shapeTransform, Transform transform, boolean calculateInertia);

	@Override
	protected final long getCollisionObjectId() {
		return this.rigidBodyId;
	}

	@Override
	public final void destroy() {
		if(this.rigidBodyId == 0) return;
		nSetUserPointer(this.rigidBodyId, null);
		nDelete(this.rigidBodyId);
		this.rigidBodyId = 0;
	}

	private static native void nDelete(long rigidBodyId);

	/**
	 * The body origin, without the shape transform.
	 */
	public final Transform getTransform(final Transform out) {
		nGetTransform(id(), this.collisionShape.transform, out);
		return out;
	}

	public final void setTransform(final Transform transform) {
		PhysicWorld.assertNotNull(transform);
		nSetTransform(id(), this.collisionShape.transform, transform);
	}

	/**
	 * The centre of the shape, as simulated.
	 */
	public final Transform getWorldTransform(final Transform out) {
		nGetTransform(id(), null, out);
		return out;
	}

	public final void setWorldTransform(final Transform transform) {
		PhysicWorld.assertNotNull(transform);
		nSetTransform(id(), null, transform);
	}

	/**
	 * A null shape transform means none.
	 */
	private static native void nGetTransform(long rigidBodyId, Transform shapeTransform, Transform out);
	private static native void nSetTransform(long rigidBodyId, Transform shapeTransform, Transform transform);

	public final Vec3 getLinearVelocity(final Vec3 out) {
		nGetVelocity(id(), false, out);
		return out;
	}

	public final Vec3 getAngularVelocity(final Vec3 out) {
		nGetVelocity(id(), true, out);
		return out;
	}

	private static native void nGetVelocity(long rigidBodyId, boolean angular, Vec3 out);

	public final void setAngularVelocity(final Vec3 velocity) {
		PhysicWorld.assertNotNull(velocity);
		nSetAngularVelocity(id(), velocity);
	}

	private static native void nSetAngularVelocity(long rigidBodyId, Vec3 velocity);

	/**
	 * Scales rotation per axis: zero keeps the body from turning about that axis.
	 */
	public final void setAngularFactor(final Vec3 factor) {
		PhysicWorld.assertNotNull(factor);
		nSetAngularFactor(id(), factor);
	}

	private static native void nSetAngularFactor(long rigidBodyId, Vec3 factor);

	public final void setFriction(final float friction) {
		nSetFriction(id(), friction, false);
	}

	public final void setRollingFriction(final float friction) {
		nSetFriction(id(), friction, true);
	}

	private static native void nSetFriction(long rigidBodyId, float friction, boolean rolling);

	public final void applyCentralImpulse(final Vec3 impulse) {
		PhysicWorld.assertNotNull(impulse);
		nApplyCentralImpulse(id(), impulse);
	}

	private static native void nApplyCentralImpulse(long rigidBodyId, Vec3 impulse);

	/**
	 * Wakes a sleeping body.
	 */
	public final void activate() {
		nActivate(id());
	}

	private static native void nActivate(long rigidBodyId);

	/**
	 * Clears velocities and forces.
	 */
	public final void stop() {
		nStop(id());
	}

	private static native void nStop(long rigidBodyId);

	public final float getMass() {
		return this.mass;
	}

	public final ActivationState getActivationState() {
		return ActivationState.values()[nGetActivationState(id()) - 1];
	}

	private static native int nGetActivationState(long rigidBodyId);

	public final boolean isStaticObject() {
		return nIsStaticOrKinematic(id(), true);
	}

	public final boolean isKinematicObject() {
		return nIsStaticOrKinematic(id(), false);
	}

	private static native boolean nIsStaticOrKinematic(long rigidBodyId, boolean isStatic);

	/**
	 * The constraints of the world that link this body.
	 */
	public final Constraint[] getConstraints() {
		return this.physicWorld.getConstraints(this);
	}

	/**
	 * Counted by the native world as constraints are added and removed.
	 */
	public final int getNumConstraints() {
		return nGetNumConstraints(id());
	}

	private static native int nGetNumConstraints(long rigidBodyId);

	private final long id() {
		PhysicWorld.assertNotNull(this.rigidBodyId);
		return this.rigidBodyId;
	}

}
