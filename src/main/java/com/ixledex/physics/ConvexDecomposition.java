package com.ixledex.physics;

import com.ixledex.util.Array;

/**
 * Convex hulls approximating a concave mesh, filled by PhysicWorld.convexDecomposition.
 */
public final class ConvexDecomposition {

	/**
	 * Settings of the hierarchical approximate convex decomposition.
	 */
	public static final class HACD {
		/** Triangles the mesh is first decimated to; 0 keeps it. */
		public int numTrianglesDecimatedMesh = 0;
		public int minNumClusters = 2;
		public float maxConcavity = 100;
		public boolean addExtraDistPoints = false;
		public boolean addFacePoints = false;
		public float connectDistance = 30;
	}

	/**
	 * Settings of the volumetric decomposition.
	 */
	public static final class VHACD {
		/** Triangles the mesh is first decimated to; 0 keeps it. */
		public int numTrianglesDecimatedMesh = 0;
		public float maxConcavity = 0.0025f;
		public float alpha = 0.05f;
		public float beta = 0.05f;
		public float gamma = 0.00125f;
		public float delta = 0.05f;
		public float minVolumePerConvexHull = 0.0001f;
		public int resolution = 100000;
		public int maxVerticesPerConvexHull = 64;
		public int depth = 20;
		public int planeDownsampling = 4;
		public int convexHullDownsampling = 4;
		public boolean pca = false;
		public int mode = 0;
		public boolean convexHullApproximation = true;
	}

	private final Array<float[]> convexHulls = new Array<>();

	public final int getNumConvexHulls() {
		return this.convexHulls.size();
	}

	/**
	 * The hull points as x, y, z triples.
	 */
	public final float[] getConvexHull(final int index) {
		PhysicWorld.assertIndex(index, this.convexHulls.size());
		return this.convexHulls.get(index);
	}

	/**
	 * Called by the native library for each hull found.
	 */
	private final void addConvexHull(final float[] points) {
		this.convexHulls.add(points);
	}

}
