// Replacement of outside code: natives of com.ixledex.physics.SoftBody, handed on to Debian's
// Bullet soft bodies (btSoftBody). Nodes are the vertices given to nInit, in their order.
#include "glue.h"
#include <unordered_set>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_SoftBody_##name

static btSoftBody* soft(jlong id) {
	return static_cast<btSoftBody*>(ptr<btCollisionObject>(id));
}

/** An empty body with the default material that Bullet's node constructor would give it. */
JNI(jlong, nAlloc)(JNIEnv*, jclass, jlong infoId) {
	btSoftBody* body = new btSoftBody(ptr<btSoftBodyWorldInfo>(infoId));
	btSoftBody::Material* material = body->appendMaterial();
	material->m_kLST = material->m_kAST = material->m_kVST = 1;
	material->m_flags = btSoftBody::fMaterial::Default;
	return handle<btCollisionObject>(body);
}

/**
 * One node of mass 1 per vertex, one face per triangle and one link per distinct edge, as
 * btSoftBodyHelpers::CreateFromTriMesh builds them. The body joins a world by addCollisionObject.
 */
JNI(void, nInit)(JNIEnv* env, jclass, jlong id, jlong, jobject faceBuffer, jint numFaces, jobject vertexBuffer, jint numVertices) {
	btSoftBody* body = soft(id);
	const jint* faces = static_cast<const jint*>(env->GetDirectBufferAddress(faceBuffer));
	const jfloat* vertices = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertexBuffer));
	for(int i = 0; i < numVertices; i++) body->appendNode(btVector3(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]), 1);
	std::unordered_set<long long> linked;
	for(int i = 0; i < numFaces; i++) {
		const jint* f = faces + i * 3;
		for(int j = 2, k = 0; k < 3; j = k++) {
			if(linked.insert(static_cast<long long>(btMin(f[j], f[k])) * numVertices + btMax(f[j], f[k])).second) body->appendLink(f[j], f[k]);
		}
		body->appendFace(f[0], f[1], f[2]);
	}
	body->updateBounds();
}

JNI(void, nDelete)(JNIEnv*, jclass, jlong id) {
	delete soft(id);
}

/** Copies the simulated node positions (and normals when given) into the arrays. */
JNI(void, nUpdate)(JNIEnv* env, jclass, jlong id, jfloatArray positions, jfloatArray normals) {
	btSoftBody* body = soft(id);
	const int n = btMin(body->m_nodes.size(), static_cast<int>(env->GetArrayLength(positions) / 3));
	jfloat* p = env->GetFloatArrayElements(positions, nullptr);
	jfloat* q = normals ? env->GetFloatArrayElements(normals, nullptr) : nullptr;
	for(int i = 0; i < n; i++) {
		const btSoftBody::Node& node = body->m_nodes[i];
		for(int k = 0; k < 3; k++) {
			p[i * 3 + k] = node.m_x[k];
			if(q) q[i * 3 + k] = node.m_n[k];
		}
	}
	env->ReleaseFloatArrayElements(positions, p, 0);
	if(q) env->ReleaseFloatArrayElements(normals, q, 0);
}

JNI(void, nRandomizeConstraints)(JNIEnv*, jclass, jlong id) {
	soft(id)->randomizeConstraints();
}

JNI(void, nGenerateBendingConstraints)(JNIEnv*, jclass, jlong id, jint distance) {
	soft(id)->generateBendingConstraints(distance);
}

JNI(void, nGenerateClusters)(JNIEnv*, jclass, jlong id, jint maxClusterCount) {
	soft(id)->generateClusters(maxClusterCount);
}

/** Bullet's pose has a volume part (volume conservation) and a frame part (pose matching). */
JNI(void, nSetPose)(JNIEnv*, jclass, jlong id, jboolean preventPoseUpdate, jboolean preventConstraintUpdate) {
	soft(id)->setPose(!preventConstraintUpdate, !preventPoseUpdate);
}

JNI(jfloat, nGetVolume)(JNIEnv*, jclass, jlong id) {
	return soft(id)->getVolume();
}

JNI(jfloat, nGetTotalMass)(JNIEnv*, jclass, jlong id) {
	return soft(id)->getTotalMass();
}

/** With fromDensity the mass is spread by face area, otherwise evenly over the nodes. */
JNI(void, nSetTotalMass)(JNIEnv*, jclass, jlong id, jfloat mass, jboolean fromDensity) {
	soft(id)->setTotalMass(mass, fromDensity);
}

JNI(void, nTransform)(JNIEnv* env, jclass, jlong id, jobject transform) {
	soft(id)->transform(getTransform(env, transform));
}

JNI(void, nAddForce)(JNIEnv* env, jclass, jlong id, jobject v) {
	soft(id)->addForce(getVec3(env, v));
}

JNI(void, nAddVelocity)(JNIEnv* env, jclass, jlong id, jobject v) {
	soft(id)->addVelocity(getVec3(env, v));
}

JNI(void, nSetVelocity)(JNIEnv* env, jclass, jlong id, jobject v) {
	soft(id)->setVelocity(getVec3(env, v));
}

JNI(void, nGetWindVelocity)(JNIEnv* env, jclass, jlong id, jobject out) {
	setVec3(env, out, soft(id)->getWindVelocity());
}

JNI(void, nSetWindVelocity)(JNIEnv* env, jclass, jlong id, jobject v) {
	soft(id)->setWindVelocity(getVec3(env, v));
}

static btSoftBody::Material* material(JNIEnv* env, jlong id, jint index) {
	btSoftBody* body = soft(id);
	if(index >= 0 && index < body->m_materials.size()) return body->m_materials[index];
	throwNew(env, "java/lang/IndexOutOfBoundsException", "no such soft body material");
	return nullptr;
}

#define MATERIAL(Name, field) \
	JNI(jfloat, nGetMaterial##Name)(JNIEnv* env, jclass, jlong id, jint index) { \
		btSoftBody::Material* m = material(env, id, index); return m ? m->field : 0; } \
	JNI(void, nSetMaterial##Name)(JNIEnv* env, jclass, jlong id, jint index, jfloat value) { \
		if(btSoftBody::Material* m = material(env, id, index)) m->field = value; }

MATERIAL(LST, m_kLST)
MATERIAL(AST, m_kAST)
MATERIAL(VST, m_kVST)

/** Getter and setter of one btSoftBody::Config field. */
#define CONFIG(type, Name, field) \
	JNI(type, nGet##Name)(JNIEnv*, jclass, jlong id) { return soft(id)->m_cfg.field; } \
	JNI(void, nSet##Name)(JNIEnv*, jclass, jlong id, type value) { soft(id)->m_cfg.field = value; }

CONFIG(jfloat, VelocityCorrection, kVCF)
CONFIG(jfloat, Damping, kDP)
CONFIG(jfloat, Drag, kDG)
CONFIG(jfloat, Lift, kLF)
CONFIG(jfloat, Pressure, kPR)
CONFIG(jfloat, VolumeConversation, kVC)
CONFIG(jfloat, DynamicFriction, kDF)
CONFIG(jfloat, PoseMatching, kMT)
CONFIG(jfloat, RigidContactHardness, kCHR)
CONFIG(jfloat, KineticContactHardness, kKHR)
CONFIG(jfloat, SoftContactHardness, kSHR)
CONFIG(jfloat, AnchorHardness, kAHR)
CONFIG(jfloat, SoftRigidClusterHardness, kSRHR_CL)
CONFIG(jfloat, SoftKineticClusterHardness, kSKHR_CL)
CONFIG(jfloat, SoftSoftClusterHardness, kSSHR_CL)
CONFIG(jfloat, SoftRigidClusterImpulseSplit, kSR_SPLT_CL)
CONFIG(jfloat, SoftKineticClusterImpulseSplit, kSK_SPLT_CL)
CONFIG(jfloat, SoftSoftClusterImpulseSplit, kSS_SPLT_CL)
CONFIG(jfloat, MaxVolumeRatio, maxvolume)
CONFIG(jfloat, TimeScale, timescale)
CONFIG(jint, NumSolverVelocityIterations, viterations)
CONFIG(jint, NumSolverPositionIterations, piterations)
CONFIG(jint, NumSolverDriftIterations, diterations)
CONFIG(jint, NumSolverClusterIterations, citerations)
CONFIG(jint, CollisionInteractionFlags, collisions)

JNI(void, nAppendAnchor)(JNIEnv* env, jclass, jlong id, jint node, jlong bodyId, jobject localPivot, jboolean disableCollision, jfloat influence) {
	btRigidBody* body = static_cast<btRigidBody*>(ptr<btCollisionObject>(bodyId));
	soft(id)->appendAnchor(node, body, getVec3(env, localPivot), disableCollision, influence);
}

/** Joints link the first clusters of both bodies, so generateClusters must have run on each. */
static bool haveClusters(JNIEnv* env, btSoftBody* a, btSoftBody* b) {
	if(a->m_clusters.size() > 0 && b->m_clusters.size() > 0) return true;
	throwNew(env, "java/lang/IllegalStateException", "soft body joints need clusters (generateClusters)");
	return false;
}

/** The three floats go to Bullet's joint specs erp, cfm and split, in this order. */
JNI(void, nAppendLinearJoint)(JNIEnv* env, jclass, jlong id, jobject position, jfloat erp, jfloat cfm, jfloat split, jlong otherId) {
	if(!haveClusters(env, soft(id), soft(otherId))) return;
	btSoftBody::LJoint::Specs specs;
	specs.position = getVec3(env, position);
	specs.erp = erp; specs.cfm = cfm; specs.split = split;
	soft(id)->appendLinearJoint(specs, soft(otherId));
}

/** position is the joint axis here. */
JNI(void, nAppendAngularJoint)(JNIEnv* env, jclass, jlong id, jobject axis, jfloat erp, jfloat cfm, jfloat split, jlong otherId) {
	if(!haveClusters(env, soft(id), soft(otherId))) return;
	btSoftBody::AJoint::Specs specs;
	specs.axis = getVec3(env, axis);
	specs.erp = erp; specs.cfm = cfm; specs.split = split;
	soft(id)->appendAngularJoint(specs, soft(otherId));
}
