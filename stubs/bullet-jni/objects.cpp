// Replacement of outside code: natives of com.ixledex.physics CollisionObject, RigidBody,
// GhostObject, CollisionShape, Constraint, constraints.Point2PointConstraint and
// SoftBodyWorldInfo, handed on to Debian's Bullet.
#include "glue.h"

#define JNI(cls, ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_##cls##_##name

// ##### CollisionObject

JNI(CollisionObject, void, nSetCollisionShape)(JNIEnv*, jclass, jlong objectId, jlong shapeId) {
	ptr<btCollisionObject>(objectId)->setCollisionShape(ptr<btCollisionShape>(shapeId));
}

JNI(CollisionObject, jboolean, nHasContactResponse)(JNIEnv*, jclass, jlong objectId) {
	return ptr<btCollisionObject>(objectId)->hasContactResponse();
}

/** A weak reference: the world's lists keep the Java objects alive. */
JNI(CollisionObject, void, nSetUserPointer)(JNIEnv* env, jclass, jlong objectId, jobject object) {
	btCollisionObject* o = ptr<btCollisionObject>(objectId);
	if(o->getUserPointer()) env->DeleteWeakGlobalRef(static_cast<jweak>(o->getUserPointer()));
	o->setUserPointer(object ? env->NewWeakGlobalRef(object) : nullptr);
}

// ##### RigidBody: the native world transform is the body transform times the shape transform.

JNI(RigidBody, jlong, nAlloc)(JNIEnv* env, jclass, jlong shapeId, jfloat mass, jobject shapeTransform, jobject transform, jboolean calculateInertia) {
	btCollisionShape* shape = ptr<btCollisionShape>(shapeId);
	btVector3 inertia(0, 0, 0);
	// Concave meshes and planes have no inertia; they are meant for static bodies.
	if(calculateInertia && mass != 0 && (shape->isConvex() || shape->isCompound())) shape->calculateLocalInertia(mass, inertia);
	btRigidBody::btRigidBodyConstructionInfo info(mass, nullptr, shape, inertia);
	info.m_startWorldTransform = getTransform(env, transform) * getTransform(env, shapeTransform);
	return handle<btCollisionObject>(new JRigidBody(info));
}

static JRigidBody* body(jlong id) {
	return static_cast<JRigidBody*>(ptr<btCollisionObject>(id));
}

JNI(RigidBody, void, nDelete)(JNIEnv*, jclass, jlong id) {
	delete body(id);
}

JNI(RigidBody, void, nGetTransform)(JNIEnv* env, jclass, jlong id, jobject shapeTransform, jobject out) {
	setTransform(env, out, body(id)->getWorldTransform() * getTransform(env, shapeTransform).inverse());
}

JNI(RigidBody, void, nSetTransform)(JNIEnv* env, jclass, jlong id, jobject shapeTransform, jobject transform) {
	const btTransform t = getTransform(env, transform) * getTransform(env, shapeTransform);
	body(id)->setWorldTransform(t);
	body(id)->setInterpolationWorldTransform(t);
}

JNI(RigidBody, void, nGetVelocity)(JNIEnv* env, jclass, jlong id, jboolean angular, jobject out) {
	setVec3(env, out, angular ? body(id)->getAngularVelocity() : body(id)->getLinearVelocity());
}

JNI(RigidBody, void, nSetAngularVelocity)(JNIEnv* env, jclass, jlong id, jobject velocity) {
	body(id)->setAngularVelocity(getVec3(env, velocity));
}

JNI(RigidBody, void, nSetAngularFactor)(JNIEnv* env, jclass, jlong id, jobject factor) {
	body(id)->setAngularFactor(getVec3(env, factor));
}

JNI(RigidBody, void, nSetFriction)(JNIEnv*, jclass, jlong id, jfloat friction, jboolean rolling) {
	if(rolling) body(id)->setRollingFriction(friction);
	else body(id)->setFriction(friction);
}

JNI(RigidBody, void, nApplyCentralImpulse)(JNIEnv* env, jclass, jlong id, jobject impulse) {
	body(id)->applyCentralImpulse(getVec3(env, impulse));
}

JNI(RigidBody, void, nActivate)(JNIEnv*, jclass, jlong id) {
	body(id)->activate();
}

JNI(RigidBody, void, nStop)(JNIEnv*, jclass, jlong id) {
	body(id)->setLinearVelocity(btVector3(0, 0, 0));
	body(id)->setAngularVelocity(btVector3(0, 0, 0));
	body(id)->clearForces();
}

JNI(RigidBody, jint, nGetActivationState)(JNIEnv*, jclass, jlong id) {
	return body(id)->getActivationState();
}

JNI(RigidBody, jboolean, nIsStaticOrKinematic)(JNIEnv*, jclass, jlong id, jboolean isStatic) {
	return isStatic ? body(id)->isStaticObject() : body(id)->isKinematicObject();
}

JNI(RigidBody, jint, nGetNumConstraints)(JNIEnv*, jclass, jlong id) {
	return body(id)->numConstraints;
}

// ##### GhostObject

JNI(GhostObject, jlong, nAlloc)(JNIEnv*, jclass, jlong shapeId) {
	btPairCachingGhostObject* ghost = new btPairCachingGhostObject();
	ghost->setCollisionShape(ptr<btCollisionShape>(shapeId));
	ghost->setCollisionFlags(ghost->getCollisionFlags() | btCollisionObject::CF_NO_CONTACT_RESPONSE);
	return handle<btCollisionObject>(ghost);
}

JNI(GhostObject, void, nSetTransform)(JNIEnv* env, jclass, jlong id, jobject shapeTransform, jobject transform) {
	ptr<btCollisionObject>(id)->setWorldTransform(getTransform(env, transform) * getTransform(env, shapeTransform));
}

JNI(GhostObject, void, nDelete)(JNIEnv*, jclass, jlong id) {
	delete static_cast<btPairCachingGhostObject*>(ptr<btCollisionObject>(id));
}

// ##### CollisionShape

static bool same(const btVector3& a, const btVector3& b) {
	return (a - b).length2() <= 1e-12f * btMax(btScalar(1), b.length2());
}

/** type is the ordinal of CollisionShape.Type: 0 box, 1 sphere, 2 cylinder, 3 capsule. */
JNI(CollisionShape, jboolean, nSetSize)(JNIEnv*, jclass, jlong id, jint type, jfloat x, jfloat y, jfloat z) {
	const btVector3 half(x, y, z);
	btCollisionShape* shape = ptr<btCollisionShape>(id);
	if(type == 1) {
		btSphereShape* sphere = static_cast<btSphereShape*>(shape);
		if(sphere->getRadius() == x) return JNI_FALSE;
		sphere->setUnscaledRadius(x);
	} else if(type == 3) {
		btCapsuleShape* capsule = static_cast<btCapsuleShape*>(shape);
		if(capsule->getRadius() == x && capsule->getHalfHeight() == y) return JNI_FALSE;
		capsule->setImplicitShapeDimensions(half);
		capsule->setLocalScaling(capsule->getLocalScaling()); // makes the margin follow the new radius
	} else {
		// Boxes and cylinders keep their half extents as dimensions minus margin.
		btConvexInternalShape* box = static_cast<btConvexInternalShape*>(shape);
		btScalar m = box->getMargin();
		if(same(box->getImplicitShapeDimensions() + btVector3(m, m, m), half)) return JNI_FALSE;
		box->setSafeMargin(half);
		m = box->getMargin();
		box->setImplicitShapeDimensions(half - btVector3(m, m, m));
	}
	return JNI_TRUE;
}

static btCompoundShape* compound(jlong id) {
	return static_cast<btCompoundShape*>(ptr<btCollisionShape>(id));
}

JNI(CollisionShape, void, nSetChildTransform)(JNIEnv* env, jclass, jlong id, jint index, jobject transform) {
	compound(id)->updateChildTransform(index, getTransform(env, transform), true);
}

JNI(CollisionShape, void, nRemoveChild)(JNIEnv*, jclass, jlong id, jint index) {
	compound(id)->removeChildShapeByIndex(index);
}

JNI(CollisionShape, void, nAddChild)(JNIEnv* env, jclass, jlong id, jlong childId, jobject transform) {
	compound(id)->addChildShape(getTransform(env, transform), ptr<btCollisionShape>(childId));
}

// ##### constraints

JNI(Constraint, void, nDelete)(JNIEnv*, jclass, jlong id) {
	delete ptr<btTypedConstraint>(id);
}

/** Pivots are in the frame of each body's world transform, the centre of its shape. */
JNI(constraints_Point2PointConstraint, jlong, nAlloc)(JNIEnv* env, jclass, jlong idA, jlong idB, jobject pivotInA, jobject pivotInB) {
	return handle<btTypedConstraint>(new btPoint2PointConstraint(*body(idA), *body(idB), getVec3(env, pivotInA), getVec3(env, pivotInB)));
}

// ##### SoftBodyWorldInfo: owned by the world.

JNI(SoftBodyWorldInfo, jlong, nGet)(JNIEnv*, jclass, jlong worldId) {
	return handle(&ptr<World>(worldId)->world.getWorldInfo());
}
