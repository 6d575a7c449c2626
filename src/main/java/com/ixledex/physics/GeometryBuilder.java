package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Builds one indexed triangle geometry from loose triangles. Corners at exactly the same
 * position share one vertex, so the triangles of separate meshes become connected.
 */
public final class GeometryBuilder {

	private final float[] corners = new float[9];
	private final int[] triangle = new int[3];
	private final HashMap<Vec3, Integer> vertexIndices = new HashMap<>();
	private float[] positions = new float[3 * 64];
	private int numVertices;
	private int[] indices = new int[3 * 64];
	private int numTriangles;

	/**
	 * Sets corner k (0 to 2) of the next triangle.
	 */
	public final void setVertex(final int k, final float x, final float y, final float z) {
		PhysicWorld.assertIndex(k, 3);
		this.corners[k * 3] = x;
		this.corners[k * 3 + 1] = y;
		this.corners[k * 3 + 2] = z;
	}

	/**
	 * Adds the triangle of the three corners set.
	 * @return the vertex index of each corner; the array is reused by the next call
	 */
	public final int[] storeTriangle() {
		if(this.indices.length < (this.numTriangles + 1) * 3) this.indices = Arrays.copyOf(this.indices, this.indices.length * 2);
		for(int k = 0; k < 3; k++) {
			final Vec3 corner = new Vec3(this.corners[k * 3], this.corners[k * 3 + 1], this.corners[k * 3 + 2]);
			Integer index = this.vertexIndices.get(corner);
			if(index == null) {
				index = this.numVertices++;
				this.vertexIndices.put(corner, index);
				if(this.positions.length < this.numVertices * 3) this.positions = Arrays.copyOf(this.positions, this.positions.length * 2);
				System.arraycopy(this.corners, k * 3, this.positions, index * 3, 3);
			}
			this.triangle[k] = index;
			this.indices[this.numTriangles * 3 + k] = index;
		}
		this.numTriangles++;
		return this.triangle;
	}

	/**
	 * A geometry with positions and faces only, and no material.
	 */
	public final GeometryData build() {
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(Arrays.copyOf(this.positions, this.numVertices * 3));
		final Faces faces = new Faces(this.numTriangles);
		System.arraycopy(this.indices, 0, faces.raw(), 0, this.numTriangles * 3);
		return new GeometryData(new FaceData(faces, vertices), null);
	}

}
