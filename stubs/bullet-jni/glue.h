// Replacement of outside code: JNI glue of the native library "bullet-jni" used by
// com.ixledex.physics, written for this project. It hands everything on to Debian's Bullet
// (libbullet-dev, libbullet-extras-dev); see the top comment of each .cpp for stand-ins.
#pragma once

#include <jni.h>
#include <btBulletDynamicsCommon.h>
#include <BulletCollision/CollisionDispatch/btGhostObject.h>
#include <BulletSoftBody/btSoftRigidDynamicsWorld.h>
#include <BulletSoftBody/btSoftBodyRigidBodyCollisionConfiguration.h>

/** Cached classes, fields and methods, looked up once in JNI_OnLoad. */
struct Ids {
	jfieldID vx, vy, vz;
	jfieldID posX, posY, posZ, rotX, rotY, rotZ, rotW, positionValid, rotationValid;
	jmethodID setIdentity;
	jfieldID trFraction, trPoint, trNormal, trObject;
	jfieldID cpA, cpB, cpOnA, cpOnB, cpNormal, cpDistance;
	jmethodID addResult, addContactPoint, updateAction, addConvexHull;
	jclass geometryBuilder;
	jmethodID gbInit, gbSetVertex, gbStore, gbBuild;
};
extern Ids ids;
extern JavaVM* jvm;

/** A Bullet world with everything it owns; its address is the world handle. */
struct World {
	btSoftBodyRigidBodyCollisionConfiguration config;
	btCollisionDispatcher dispatcher{&config};
	btDbvtBroadphase broadphase;
	btSequentialImpulseConstraintSolver solver;
	btGhostPairCallback ghostPairCallback;
	btSoftRigidDynamicsWorld world{&dispatcher, &broadphase, &solver, &config};
	World() { broadphase.getOverlappingPairCache()->setInternalGhostPairCallback(&ghostPairCallback); }
};

/** Rigid bodies count the constraints of the world that link them (RigidBody.getNumConstraints). */
struct JRigidBody : btRigidBody {
	int numConstraints = 0;
	explicit JRigidBody(const btRigidBodyConstructionInfo& info) : btRigidBody(info) {}
};

template <class T> inline T* ptr(jlong id) { return reinterpret_cast<T*>(static_cast<intptr_t>(id)); }
template <class T> inline jlong handle(T* p) { return static_cast<jlong>(reinterpret_cast<intptr_t>(p)); }

btVector3 getVec3(JNIEnv* env, jobject v);
void setVec3(JNIEnv* env, jobject v, const btVector3& value);
/** A null Transform is the identity. Scale and axis inversion have no Bullet counterpart and are ignored. */
btTransform getTransform(JNIEnv* env, jobject t);
void setTransform(JNIEnv* env, jobject t, const btTransform& value);
/** The Java object linked by CollisionObject.nSetUserPointer, as a new local reference (or null). */
jobject javaObject(JNIEnv* env, const btCollisionObject* object);
void throwNew(JNIEnv* env, const char* className, const char* message);
