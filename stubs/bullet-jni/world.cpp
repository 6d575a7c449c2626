// Replacement of outside code: natives of com.ixledex.physics.PhysicWorld (world, shapes, objects,
// constraints, actions, stepping, ray/sweep/contact tests), handed on to Debian's Bullet.
#include "glue.h"
#include <BulletCollision/CollisionShapes/btTriangleMesh.h>

Ids ids;
JavaVM* jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
	JNIEnv* env;
	if(vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	jvm = vm;
	jclass c;
	if(!(c = env->FindClass("com/ixledex/math/Vec3"))) return JNI_ERR;
	ids.vx = env->GetFieldID(c, "x", "F"); ids.vy = env->GetFieldID(c, "y", "F"); ids.vz = env->GetFieldID(c, "z", "F");
	if(!(c = env->FindClass("com/ixledex/math/Transform"))) return JNI_ERR;
	ids.posX = env->GetFieldID(c, "posX", "F"); ids.posY = env->GetFieldID(c, "posY", "F"); ids.posZ = env->GetFieldID(c, "posZ", "F");
	ids.rotX = env->GetFieldID(c, "rotX", "F"); ids.rotY = env->GetFieldID(c, "rotY", "F"); ids.rotZ = env->GetFieldID(c, "rotZ", "F");
	ids.rotW = env->GetFieldID(c, "rotW", "F");
	ids.positionValid = env->GetFieldID(c, "positionValid", "Z"); ids.rotationValid = env->GetFieldID(c, "rotationValid", "Z");
	ids.setIdentity = env->GetMethodID(c, "setIdentity", "()Lcom/ixledex/math/Transform;");
	const char* vec3 = "Lcom/ixledex/math/Vec3;";
	const char* object = "Lcom/ixledex/physics/CollisionObject;";
	if(!(c = env->FindClass("com/ixledex/physics/TestResult"))) return JNI_ERR;
	ids.trFraction = env->GetFieldID(c, "hitFraction", "F"); ids.trPoint = env->GetFieldID(c, "hitPoint", vec3);
	ids.trNormal = env->GetFieldID(c, "hitNormal", vec3); ids.trObject = env->GetFieldID(c, "hitCollisionObject", object);
	if(!(c = env->FindClass("com/ixledex/physics/ContactPoints"))) return JNI_ERR;
	ids.cpA = env->GetFieldID(c, "collisionObjectA", object); ids.cpB = env->GetFieldID(c, "collisionObjectB", object);
	ids.cpOnA = env->GetFieldID(c, "positionWorldOnA", vec3); ids.cpOnB = env->GetFieldID(c, "positionWorldOnB", vec3);
	ids.cpNormal = env->GetFieldID(c, "normalWorldOnB", vec3); ids.cpDistance = env->GetFieldID(c, "distance", "F");
	if(!(c = env->FindClass("com/ixledex/physics/ITestResultCallback"))) return JNI_ERR;
	ids.addResult = env->GetMethodID(c, "addResult", "(Lcom/ixledex/physics/TestResult;)F");
	if(!(c = env->FindClass("com/ixledex/physics/IContactPointCallback"))) return JNI_ERR;
	ids.addContactPoint = env->GetMethodID(c, "addContactPoint", "(Lcom/ixledex/physics/ContactPoints;)V");
	if(!(c = env->FindClass("com/ixledex/physics/IAction"))) return JNI_ERR;
	ids.updateAction = env->GetMethodID(c, "updateAction", "(Lcom/ixledex/physics/PhysicWorld;F)V");
	if(!(c = env->FindClass("com/ixledex/physics/ConvexDecomposition"))) return JNI_ERR;
	ids.addConvexHull = env->GetMethodID(c, "addConvexHull", "([F)V");
	return env->ExceptionCheck() ? JNI_ERR : JNI_VERSION_1_6;
}

btVector3 getVec3(JNIEnv* env, jobject v) {
	return btVector3(env->GetFloatField(v, ids.vx), env->GetFloatField(v, ids.vy), env->GetFloatField(v, ids.vz));
}

void setVec3(JNIEnv* env, jobject v, const btVector3& value) {
	env->SetFloatField(v, ids.vx, value.x());
	env->SetFloatField(v, ids.vy, value.y());
	env->SetFloatField(v, ids.vz, value.z());
}

btTransform getTransform(JNIEnv* env, jobject t) {
	if(!t) return btTransform::getIdentity();
	const btQuaternion q(env->GetFloatField(t, ids.rotX), env->GetFloatField(t, ids.rotY), env->GetFloatField(t, ids.rotZ), env->GetFloatField(t, ids.rotW));
	const btVector3 p(env->GetFloatField(t, ids.posX), env->GetFloatField(t, ids.posY), env->GetFloatField(t, ids.posZ));
	return btTransform(q.normalized(), p);
}

void setTransform(JNIEnv* env, jobject t, const btTransform& value) {
	// setIdentity clears scale and axis inversion; the flags follow Transform.setPosition/setRotation.
	env->CallObjectMethod(t, ids.setIdentity);
	const btVector3& p = value.getOrigin();
	const btQuaternion q = value.getRotation();
	env->SetFloatField(t, ids.posX, p.x()); env->SetFloatField(t, ids.posY, p.y()); env->SetFloatField(t, ids.posZ, p.z());
	env->SetBooleanField(t, ids.positionValid, !p.isZero());
	env->SetFloatField(t, ids.rotX, q.x()); env->SetFloatField(t, ids.rotY, q.y()); env->SetFloatField(t, ids.rotZ, q.z());
	env->SetFloatField(t, ids.rotW, q.w());
	env->SetBooleanField(t, ids.rotationValid, !(q.x() == 0 && q.y() == 0 && q.z() == 0 && (q.w() == 1 || q.w() == -1)));
}

jobject javaObject(JNIEnv* env, const btCollisionObject* object) {
	jweak ref = static_cast<jweak>(object->getUserPointer());
	return ref ? env->NewLocalRef(ref) : nullptr;
}

void throwNew(JNIEnv* env, const char* className, const char* message) {
	jclass c = env->FindClass(className);
	if(c) env->ThrowNew(c, message);
}

#define WORLD(id) (ptr<World>(id)->world)
#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_PhysicWorld_##name

JNI(jlong, nAlloc)(JNIEnv*, jclass) {
	return handle(new World());
}

JNI(void, nDelete)(JNIEnv*, jclass, jlong worldId) {
	delete ptr<World>(worldId);
}

// ##### shapes

JNI(jlong, nAllocBoxShape)(JNIEnv* env, jclass, jobject halfExtents) {
	return handle<btCollisionShape>(new btBoxShape(getVec3(env, halfExtents)));
}

JNI(jlong, nAllocSphereShape)(JNIEnv*, jclass, jfloat radius) {
	return handle<btCollisionShape>(new btSphereShape(radius));
}

/** Cylinders and capsules stand along y; a capsule's height is that of its cylinder part. */
JNI(jlong, nAllocCylinderShape)(JNIEnv*, jclass, jfloat radius, jfloat height) {
	return handle<btCollisionShape>(new btCylinderShape(btVector3(radius, height * 0.5f, radius)));
}

JNI(jlong, nAllocCapsuleShape)(JNIEnv*, jclass, jfloat radius, jfloat height) {
	return handle<btCollisionShape>(new btCapsuleShape(radius, height));
}

JNI(jlong, nAllocConvexHullShape)(JNIEnv* env, jclass, jfloatArray points) {
	jfloat* p = env->GetFloatArrayElements(points, nullptr);
	btConvexHullShape* shape = new btConvexHullShape(p, env->GetArrayLength(points) / 3, 3 * sizeof(float));
	env->ReleaseFloatArrayElements(points, p, JNI_ABORT);
	return handle<btCollisionShape>(shape);
}

/** The mesh is copied (the Java buffers may go away); it stays with the shape. Only for static bodies. */
JNI(jlong, nAllocBvhTriangleMeshShape)(JNIEnv* env, jclass, jobject faceBuffer, jint numFaces, jobject vertexBuffer, jint numVertices) {
	const jint* faces = static_cast<const jint*>(env->GetDirectBufferAddress(faceBuffer));
	const jfloat* vertices = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertexBuffer));
	btTriangleMesh* mesh = new btTriangleMesh(true, false);
	mesh->preallocateVertices(numVertices);
	mesh->preallocateIndices(numFaces * 3);
	for(int i = 0; i < numVertices; i++) mesh->findOrAddVertex(btVector3(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]), false);
	for(int i = 0; i < numFaces; i++) mesh->addTriangleIndices(faces[i * 3], faces[i * 3 + 1], faces[i * 3 + 2]);
	return handle<btCollisionShape>(new btBvhTriangleMeshShape(mesh, true));
}

/** Plane a*x + b*y + c*z + d = 0, so Bullet's plane constant (normal . x = constant) is -d. */
JNI(jlong, nAllocStaticPlaneShape)(JNIEnv*, jclass, jfloat a, jfloat b, jfloat c, jfloat d) {
	return handle<btCollisionShape>(new btStaticPlaneShape(btVector3(a, b, c), -d));
}

JNI(jlong, nAllocCompoundShape)(JNIEnv*, jclass) {
	return handle<btCollisionShape>(new btCompoundShape());
}

// ##### objects, actions, constraints

JNI(void, nAddCollisionObject)(JNIEnv*, jclass, jlong worldId, jlong objectId) {
	btSoftRigidDynamicsWorld& world = WORLD(worldId);
	btCollisionObject* object = ptr<btCollisionObject>(objectId);
	if(btSoftBody* softBody = btSoftBody::upcast(object)) world.addSoftBody(softBody);
	else if(btRigidBody* body = btRigidBody::upcast(object)) world.addRigidBody(body);
	else world.addCollisionObject(object, btBroadphaseProxy::SensorTrigger, btBroadphaseProxy::AllFilter & ~btBroadphaseProxy::SensorTrigger);
}

/** False when the object is not in this world. */
JNI(jboolean, nRemoveCollisionObject)(JNIEnv*, jclass, jlong worldId, jlong objectId) {
	btSoftRigidDynamicsWorld& world = WORLD(worldId);
	btCollisionObject* object = ptr<btCollisionObject>(objectId);
	if(world.getCollisionObjectArray().findLinearSearch(object) == world.getNumCollisionObjects()) return JNI_FALSE;
	if(btSoftBody* softBody = btSoftBody::upcast(object)) world.removeSoftBody(softBody);
	else if(btRigidBody* body = btRigidBody::upcast(object)) world.removeRigidBody(body);
	else world.removeCollisionObject(object);
	return JNI_TRUE;
}

/** The Bullet action of an ActionInterface; it remembers its world so removal can be checked. */
struct JAction : btActionInterface {
	jweak physicWorld, action;
	btDynamicsWorld* world = nullptr;
	void updateAction(btCollisionWorld*, btScalar deltaTime) override {
		JNIEnv* env;
		if(jvm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK || env->ExceptionCheck()) return;
		jobject w = env->NewLocalRef(physicWorld), a = env->NewLocalRef(action);
		if(w && a) env->CallVoidMethod(a, ids.updateAction, w, deltaTime);
		env->DeleteLocalRef(w);
		env->DeleteLocalRef(a);
	}
	void debugDraw(btIDebugDraw*) override {} // required by btActionInterface; actions draw nothing
};

extern "C" JNIEXPORT jlong JNICALL Java_com_ixledex_physics_ActionInterface_nAlloc(JNIEnv* env, jclass, jobject physicWorld, jobject action) {
	JAction* a = new JAction();
	a->physicWorld = env->NewWeakGlobalRef(physicWorld);
	a->action = env->NewWeakGlobalRef(action);
	return handle(a);
}

extern "C" JNIEXPORT void JNICALL Java_com_ixledex_physics_ActionInterface_nDelete(JNIEnv* env, jclass, jlong actionId) {
	JAction* a = ptr<JAction>(actionId);
	if(a->world) a->world->removeAction(a);
	env->DeleteWeakGlobalRef(a->physicWorld);
	env->DeleteWeakGlobalRef(a->action);
	delete a;
}

JNI(void, nAddAction)(JNIEnv*, jclass, jlong worldId, jlong actionId) {
	JAction* a = ptr<JAction>(actionId);
	if(a->world) return;
	a->world = &WORLD(worldId);
	a->world->addAction(a);
}

JNI(jboolean, nRemoveAction)(JNIEnv*, jclass, jlong worldId, jlong actionId) {
	JAction* a = ptr<JAction>(actionId);
	if(a->world != &WORLD(worldId)) return JNI_FALSE;
	a->world->removeAction(a);
	a->world = nullptr;
	return JNI_TRUE;
}

static void countConstraint(btTypedConstraint* c, int delta) {
	btRigidBody* fixed = &btTypedConstraint::getFixedBody();
	if(&c->getRigidBodyA() != fixed) static_cast<JRigidBody&>(c->getRigidBodyA()).numConstraints += delta;
	if(&c->getRigidBodyB() != fixed) static_cast<JRigidBody&>(c->getRigidBodyB()).numConstraints += delta;
}

JNI(void, nAddConstraint)(JNIEnv*, jclass, jlong worldId, jlong constraintId, jboolean collisionBetweenLinkedBodies) {
	btTypedConstraint* c = ptr<btTypedConstraint>(constraintId);
	WORLD(worldId).addConstraint(c, !collisionBetweenLinkedBodies);
	countConstraint(c, 1);
}

JNI(jboolean, nRemoveConstraint)(JNIEnv*, jclass, jlong worldId, jlong constraintId) {
	btSoftRigidDynamicsWorld& world = WORLD(worldId);
	btTypedConstraint* c = ptr<btTypedConstraint>(constraintId);
	for(int i = 0; i < world.getNumConstraints(); i++) {
		if(world.getConstraint(i) != c) continue;
		world.removeConstraint(c);
		countConstraint(c, -1);
		return JNI_TRUE;
	}
	return JNI_FALSE;
}

/** Java runs the fixed steps itself, so each call is exactly one Bullet step of timeStep. */
JNI(void, nStepSimulation)(JNIEnv*, jclass, jlong worldId, jfloat timeStep, jint maxSubSteps) {
	WORLD(worldId).stepSimulation(timeStep, maxSubSteps, timeStep);
}

// ##### tests

static void fillResult(JNIEnv* env, jobject result, btScalar fraction, const btVector3& point, const btVector3& normal, const btCollisionObject* object) {
	env->SetFloatField(result, ids.trFraction, fraction);
	jobject v = env->GetObjectField(result, ids.trPoint);
	setVec3(env, v, point);
	env->DeleteLocalRef(v);
	v = env->GetObjectField(result, ids.trNormal);
	setVec3(env, v, normal);
	env->DeleteLocalRef(v);
	jobject o = javaObject(env, object);
	env->SetObjectField(result, ids.trObject, o);
	env->DeleteLocalRef(o);
}

/** Hands the hit to the Java callback; its answer bounds the following hits, as in Bullet. */
static btScalar report(JNIEnv* env, jobject callback, jobject result) {
	const jfloat fraction = env->CallFloatMethod(callback, ids.addResult, result);
	return env->ExceptionCheck() ? 0 : fraction;
}

struct RayCallback : btCollisionWorld::RayResultCallback {
	JNIEnv* env; jobject callback, result; btVector3 from, to;
	btScalar addSingleResult(btCollisionWorld::LocalRayResult& r, bool normalInWorldSpace) override {
		if(env->ExceptionCheck()) return 0;
		const btVector3 normal = normalInWorldSpace ? r.m_hitNormalLocal : r.m_collisionObject->getWorldTransform().getBasis() * r.m_hitNormalLocal;
		fillResult(env, result, r.m_hitFraction, from.lerp(to, r.m_hitFraction), normal, r.m_collisionObject);
		m_collisionObject = r.m_collisionObject;
		return m_closestHitFraction = report(env, callback, result);
	}
};

JNI(void, nRayTest)(JNIEnv* env, jclass, jlong worldId, jobject rayFrom, jobject rayTo, jobject callback, jobject result) {
	RayCallback cb;
	cb.env = env; cb.callback = callback; cb.result = result;
	cb.from = getVec3(env, rayFrom); cb.to = getVec3(env, rayTo);
	WORLD(worldId).rayTest(cb.from, cb.to, cb);
}

JNI(jboolean, nClosestRayTest)(JNIEnv* env, jclass, jlong worldId, jobject rayFrom, jobject rayTo, jobject result) {
	const btVector3 from = getVec3(env, rayFrom), to = getVec3(env, rayTo);
	btCollisionWorld::ClosestRayResultCallback cb(from, to);
	WORLD(worldId).rayTest(from, to, cb);
	if(!cb.hasHit()) return JNI_FALSE;
	fillResult(env, result, cb.m_closestHitFraction, cb.m_hitPointWorld, cb.m_hitNormalWorld, cb.m_collisionObject);
	return JNI_TRUE;
}

struct SweepCallback : btCollisionWorld::ConvexResultCallback {
	JNIEnv* env; jobject callback, result;
	btScalar addSingleResult(btCollisionWorld::LocalConvexResult& r, bool normalInWorldSpace) override {
		if(env->ExceptionCheck()) return 0;
		// For sweeps Bullet gives the hit point in world space despite the member's name.
		const btVector3 normal = normalInWorldSpace ? r.m_hitNormalLocal : r.m_hitCollisionObject->getWorldTransform().getBasis() * r.m_hitNormalLocal;
		fillResult(env, result, r.m_hitFraction, r.m_hitPointLocal, normal, r.m_hitCollisionObject);
		return m_closestHitFraction = report(env, callback, result);
	}
};

/** The transforms place the shape itself (its CollisionShape transform is not applied). */
JNI(void, nConvexSweepTest)(JNIEnv* env, jclass, jlong worldId, jlong shapeId, jobject from, jobject to, jobject callback, jobject result) {
	SweepCallback cb;
	cb.env = env; cb.callback = callback; cb.result = result;
	WORLD(worldId).convexSweepTest(static_cast<btConvexShape*>(ptr<btCollisionShape>(shapeId)), getTransform(env, from), getTransform(env, to), cb);
}

JNI(jboolean, nClosestConvexSweepTest)(JNIEnv* env, jclass, jlong worldId, jlong shapeId, jobject from, jobject to, jobject result) {
	const btTransform f = getTransform(env, from), t = getTransform(env, to);
	btCollisionWorld::ClosestConvexResultCallback cb(f.getOrigin(), t.getOrigin());
	WORLD(worldId).convexSweepTest(static_cast<btConvexShape*>(ptr<btCollisionShape>(shapeId)), f, t, cb);
	if(!cb.hasHit()) return JNI_FALSE;
	fillResult(env, result, cb.m_closestHitFraction, cb.m_hitPointWorld, cb.m_hitNormalWorld, cb.m_hitCollisionObject);
	return JNI_TRUE;
}

static void reportContact(JNIEnv* env, jobject callback, jobject contact, const btManifoldPoint& p, const btCollisionObject* a, const btCollisionObject* b) {
	if(env->ExceptionCheck()) return;
	jobject o = javaObject(env, a);
	env->SetObjectField(contact, ids.cpA, o);
	env->DeleteLocalRef(o);
	o = javaObject(env, b);
	env->SetObjectField(contact, ids.cpB, o);
	env->DeleteLocalRef(o);
	const jfieldID fields[3] = {ids.cpOnA, ids.cpOnB, ids.cpNormal};
	const btVector3 values[3] = {p.getPositionWorldOnA(), p.getPositionWorldOnB(), p.m_normalWorldOnB};
	for(int i = 0; i < 3; i++) {
		jobject v = env->GetObjectField(contact, fields[i]);
		setVec3(env, v, values[i]);
		env->DeleteLocalRef(v);
	}
	env->SetFloatField(contact, ids.cpDistance, p.getDistance());
	env->CallVoidMethod(callback, ids.addContactPoint, contact);
}

struct ContactCallback : btCollisionWorld::ContactResultCallback {
	JNIEnv* env; jobject callback, contact;
	btScalar addSingleResult(btManifoldPoint& p, const btCollisionObjectWrapper* a, int, int, const btCollisionObjectWrapper* b, int, int) override {
		reportContact(env, callback, contact, p, a->getCollisionObject(), b->getCollisionObject());
		return 0;
	}
};

JNI(void, nContactTest)(JNIEnv* env, jclass, jlong worldId, jlong objectId, jobject callback, jobject contact) {
	ContactCallback cb;
	cb.env = env; cb.callback = callback; cb.contact = contact;
	WORLD(worldId).contactTest(ptr<btCollisionObject>(objectId), cb);
}

JNI(void, nContactPairTest)(JNIEnv* env, jclass, jlong worldId, jlong objectIdA, jlong objectIdB, jobject callback, jobject contact) {
	ContactCallback cb;
	cb.env = env; cb.callback = callback; cb.contact = contact;
	WORLD(worldId).contactPairTest(ptr<btCollisionObject>(objectIdA), ptr<btCollisionObject>(objectIdB), cb);
}

/** Every point of every contact manifold found by the last step. */
JNI(void, nContactPoints)(JNIEnv* env, jclass, jlong worldId, jobject callback, jobject contact) {
	btDispatcher* dispatcher = WORLD(worldId).getDispatcher();
	for(int i = 0; i < dispatcher->getNumManifolds(); i++) {
		const btPersistentManifold* m = dispatcher->getManifoldByIndexInternal(i);
		for(int j = 0; j < m->getNumContacts(); j++) reportContact(env, callback, contact, m->getContactPoint(j), m->getBody0(), m->getBody1());
	}
}
