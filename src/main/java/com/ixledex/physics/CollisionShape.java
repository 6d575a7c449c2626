package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

/**
 * A native collision shape, shared by any number of objects. Its transform places the shape
 * relative to the origin of the objects that use it.
 */
public final class CollisionShape {

	public enum Type {
		box, sphere, cylinder, capsule, convexHull, bvhTriangles, plane, compound
	}

	private final Type type;
	private final long collisionShapeId;
	/**
	 * Null while the shape sits at the object origin.
	 */
	Transform transform;
	private final Array<CollisionShape> childShapes = new Array<>();
	private final Array<Transform> childTransforms = new Array<>();

	CollisionShape(final Type type, final long collisionShapeId) {
		PhysicWorld.assertNotNull(collisionShapeId);
		this.type = type;
		this.collisionShapeId = collisionShapeId;
	}

	public final long getCollisionShapeId() {
		return this.collisionShapeId;
	}

	public final Type getType() {
		return this.type;
	}

	/**
	 * Box, sphere, cylinder, capsule and convex hull; the types are declared in that order first.
	 */
	public final boolean isConvex() {
		return this.type.ordinal() <= Type.convexHull.ordinal();
	}

	/**
	 * Must be set before objects are created with this shape; a copy is kept, null clears it.
	 */
	public final void setTransform(final Transform transform) {
		this.transform = transform == null || transform.isIdentity() ? null : transform.clone();
	}

	public final int getNumChildShapes() {
		return this.childShapes.size();
	}

	public final CollisionShape getChildShape(final int index) {
		PhysicWorld.assertIndex(index, this.childShapes.size());
		return this.childShapes.get(index);
	}

	/**
	 * The setters below return false when the shape already has the given size.
	 */
	public final boolean setBoxShapeHalfExtents(final Vec3 halfExtents) {
		assertType(Type.box);
		return nSetSize(this.collisionShapeId, this.type.ordinal(), halfExtents.x, halfExtents.y, halfExtents.z);
	}

	public final boolean setSphereShapeRadius(final float radius) {
		assertType(Type.sphere);
		return nSetSize(this.collisionShapeId, this.type.ordinal(), radius, radius, radius);
	}

	public final boolean setCylinderShapeSize(final float radius, final float height) {
		assertType(Type.cylinder);
		return nSetSize(this.collisionShapeId, this.type.ordinal(), radius, height * 0.5f, radius);
	}

	public final boolean setCapsuleShapeSize(final float radius, final float height) {
		assertType(Type.capsule);
		return nSetSize(this.collisionShapeId, this.type.ordinal(), radius, height * 0.5f, radius);
	}

	/**
	 * Sets the half extents of a box, sphere, cylinder or capsule (x is the radius and y the half
	 * height of the last three).
	 */
	private static native boolean nSetSize(long collisionShapeId, int type, float x, float y, float z);

	public final boolean setCompoundShapeChildTransform(final int index, final Transform childTransform) {
		assertType(Type.compound);
		PhysicWorld.assertIndex(index, this.childShapes.size());
		PhysicWorld.assertNotNull(childTransform);
		if(this.childTransforms.get(index).equals(childTransform)) return false;
		this.childTransforms.set(index, childTransform.clone());
		nSetChildTransform(this.collisionShapeId, index, childTransform);
		return true;
	}

	private static native void nSetChildTransform(long compoundShapeId, int index, Transform childTransform);

	/**
	 * Replaces the children of this compound shape by one convex hull shape per hull of the
	 * decomposition, all at the compound origin.
	 */
	public final boolean setCompoundShapeChilds(final PhysicWorld physicWorld, final ConvexDecomposition convexDecomposition) {
		assertType(Type.compound);
		final int numHulls = convexDecomposition.getNumConvexHulls();
		if(numHulls == 0 && this.childShapes.isEmpty()) return false;
		for(int i = this.childShapes.size() - 1; i >= 0; i--) nRemoveChild(this.collisionShapeId, i);
		this.childShapes.clear();
		this.childTransforms.clear();
		final Transform identity = new Transform();
		for(int i = 0; i < numHulls; i++) {
			final CollisionShape hull = physicWorld.createConvexHullCollisionShape(new Vec3Array(convexDecomposition.getConvexHull(i)));
			nAddChild(this.collisionShapeId, hull.collisionShapeId, identity);
			this.childShapes.add(hull);
			this.childTransforms.add(identity.clone());
		}
		return true;
	}

	private static native void nRemoveChild(long compoundShapeId, int index);
	private static native void nAddChild(long compoundShapeId, long childShapeId, Transform childTransform);

	private final void assertType(final Type expected) {
		if(this.type != expected) throw new IllegalStateException("not a " + expected + " shape");
	}

}
