// Replacement of outside code: natives of com.ixledex.physics.PhysicWorld for hull reduction
// (Bullet's btShapeHull / btConvexHullComputer), mesh decimation (Debian's meshoptimizer) and HACD
// convex decomposition (Bullet extras' libHACD). V-HACD has no Debian package: nVHACD is a plain
// stand-in that returns one hull, the convex hull of all points, and ignores its settings.
#include "glue.h"
#include <BulletCollision/CollisionShapes/btShapeHull.h>
#include <LinearMath/btConvexHullComputer.h>
#include <HACD/hacdHACD.h>
#include <meshoptimizer.h>
#include <vector>

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_PhysicWorld_##name

static jfloatArray toArray(JNIEnv* env, const btVector3* points, int count) {
	std::vector<jfloat> values(count * 3);
	for(int i = 0; i < count; i++) for(int k = 0; k < 3; k++) values[i * 3 + k] = points[i][k];
	jfloatArray array = env->NewFloatArray(count * 3);
	env->SetFloatArrayRegion(array, 0, count * 3, values.data());
	return array;
}

/** The corners of the convex hull of the points. */
static void hullCorners(const float* points, int count, btAlignedObjectArray<btVector3>& out) {
	btConvexHullComputer hull;
	hull.compute(points, 3 * sizeof(float), count, 0, 0);
	out = hull.vertices;
}

/**
 * With useNormalPlane the exact hull is kept: the corners of its faces, coplanar faces merged
 * (btConvexHullComputer), so inner points and points inside flat faces go. Otherwise btShapeHull
 * keeps the hull's support points in a fixed set of directions (at most 42 for large hulls).
 * Null when no hull results.
 */
JNI(jfloatArray, reduceConvexHull)(JNIEnv* env, jclass, jfloatArray convexHull, jboolean useNormalPlane) {
	const int count = env->GetArrayLength(convexHull) / 3;
	if(count < 4) return nullptr;
	jfloat* points = env->GetFloatArrayElements(convexHull, nullptr);
	btAlignedObjectArray<btVector3> result;
	if(useNormalPlane) {
		hullCorners(points, count, result);
	} else {
		btConvexHullShape shape(points, count, 3 * sizeof(float));
		shape.setMargin(0);
		btShapeHull hull(&shape);
		if(hull.buildHull(0)) for(int i = 0; i < hull.numVertices(); i++) result.push_back(hull.getVertexPointer()[i]);
	}
	env->ReleaseFloatArrayElements(convexHull, points, JNI_ABORT);
	return result.size() == 0 ? nullptr : toArray(env, &result[0], result.size());
}

/**
 * Builds a GeometryData from triangles with the Java GeometryBuilder, looked up on first use so
 * that loading the library does not load the model classes.
 */
static jobject buildGeometry(JNIEnv* env, const unsigned int* indices, size_t numIndices, const float* vertices) {
	if(!ids.geometryBuilder) {
		jclass c = env->FindClass("com/ixledex/physics/GeometryBuilder");
		if(!c) return nullptr;
		ids.gbInit = env->GetMethodID(c, "<init>", "()V");
		ids.gbSetVertex = env->GetMethodID(c, "setVertex", "(IFFF)V");
		ids.gbStore = env->GetMethodID(c, "storeTriangle", "()[I");
		ids.gbBuild = env->GetMethodID(c, "build", "()Lcom/ixledex/model/GeometryData;");
		if(env->ExceptionCheck()) return nullptr;
		ids.geometryBuilder = static_cast<jclass>(env->NewGlobalRef(c));
	}
	jobject builder = env->NewObject(ids.geometryBuilder, ids.gbInit);
	for(size_t i = 0; i < numIndices && !env->ExceptionCheck(); i += 3) {
		for(int k = 0; k < 3; k++) {
			const float* v = vertices + indices[i + k] * 3;
			env->CallVoidMethod(builder, ids.gbSetVertex, k, v[0], v[1], v[2]);
		}
		env->DeleteLocalRef(env->CallObjectMethod(builder, ids.gbStore));
	}
	return env->ExceptionCheck() ? nullptr : env->CallObjectMethod(builder, ids.gbBuild);
}

/**
 * meshoptimizer's edge-collapse simplification toward the target (any error allowed); it keeps
 * the topology, so it may stop above the target. Null when no triangle could be removed.
 */
JNI(jobject, nMeshDecimator)(JNIEnv* env, jclass, jobject faceBuffer, jint numFaces, jobject vertexBuffer, jint numVertices, jint target) {
	const unsigned int* faces = static_cast<const unsigned int*>(env->GetDirectBufferAddress(faceBuffer));
	const float* vertices = static_cast<const float*>(env->GetDirectBufferAddress(vertexBuffer));
	std::vector<unsigned int> out(numFaces * 3);
	const size_t n = meshopt_simplify(out.data(), faces, numFaces * 3, vertices, numVertices, 3 * sizeof(float), target * 3, 1.0f, 0, nullptr);
	if(n == 0 || n >= static_cast<size_t>(numFaces) * 3) return nullptr;
	return buildGeometry(env, out.data(), n, vertices);
}

static void addHull(JNIEnv* env, jobject decomposition, const btVector3* points, int count) {
	if(count == 0 || env->ExceptionCheck()) return;
	jfloatArray array = toArray(env, points, count);
	env->CallVoidMethod(decomposition, ids.addConvexHull, array);
	env->DeleteLocalRef(array);
}

JNI(void, nHACD)(JNIEnv* env, jclass, jobject decomposition, jobject faceBuffer, jint numFaces, jobject vertexBuffer, jint numVertices,
		jint minNumClusters, jfloat maxConcavity, jboolean addExtraDistPoints, jboolean addFacePoints, jfloat connectDistance) {
	const jint* faces = static_cast<const jint*>(env->GetDirectBufferAddress(faceBuffer));
	const jfloat* vertices = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertexBuffer));
	std::vector<HACD::Vec3<HACD::Real>> points;
	std::vector<HACD::Vec3<long>> triangles;
	for(int i = 0; i < numVertices; i++) points.emplace_back(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]);
	for(int i = 0; i < numFaces; i++) triangles.emplace_back(faces[i * 3], faces[i * 3 + 1], faces[i * 3 + 2]);
	HACD::HACD hacd;
	hacd.SetPoints(points.data());
	hacd.SetNPoints(points.size());
	hacd.SetTriangles(triangles.data());
	hacd.SetNTriangles(triangles.size());
	hacd.SetNClusters(minNumClusters);
	hacd.SetConcavity(maxConcavity);
	hacd.SetAddExtraDistPoints(addExtraDistPoints);
	hacd.SetAddFacesPoints(addFacePoints);
	hacd.SetConnectDist(connectDistance);
	hacd.Compute();
	for(size_t c = 0; c < hacd.GetNClusters(); c++) {
		std::vector<HACD::Vec3<HACD::Real>> hullPoints(hacd.GetNPointsCH(c));
		std::vector<HACD::Vec3<long>> hullTriangles(hacd.GetNTrianglesCH(c));
		hacd.GetCH(c, hullPoints.data(), hullTriangles.data());
		btAlignedObjectArray<btVector3> hull;
		for(const HACD::Vec3<HACD::Real>& p : hullPoints) hull.push_back(btVector3(p.X(), p.Y(), p.Z()));
		if(hull.size() > 0) addHull(env, decomposition, &hull[0], hull.size());
	}
}

/** Stand-in (no V-HACD in Debian): one hull, the convex hull of all vertices; the settings are unused. */
JNI(void, nVHACD)(JNIEnv* env, jclass, jobject decomposition, jobject, jint, jobject vertexBuffer, jint numVertices,
		jfloat, jfloat, jfloat, jfloat, jfloat, jfloat, jint, jint, jint, jint, jint, jboolean, jint, jboolean) {
	btAlignedObjectArray<btVector3> corners;
	hullCorners(static_cast<const float*>(env->GetDirectBufferAddress(vertexBuffer)), numVertices, corners);
	if(corners.size() > 0) addHull(env, decomposition, &corners[0], corners.size());
}
