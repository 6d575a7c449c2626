/*
 * Pairs a face list with the vertex data its indices point into and forwards face, index and
 * vertex counts to each; rendererData and tangentOrientation are left for other code to set.
 */
package com.ixledex.model;

import com.ixledex.renderer.HwData;

/** Faces over a vertex data. tangentOrientation is 1 or -1 once tangents are computed, 0 before. */
public final class FaceData {
	public final Faces faces;
	public final VertexData vertices;
	public HwData rendererData;
	public int tangentOrientation;
	
	public FaceData(final Faces faces, final VertexData vertices) {
		this.faces = faces;
		this.vertices = vertices;
	}
	
	public final VertexData getVertices() {
		return this.vertices;
	}
	
	public final int getNumFaces() {
		return this.faces.getNumFaces();
	}
	
	/**
	 * Three indices per face, as computed by Faces.
	 */
	public final int getNumIndices() {
		return this.faces.getNumIndices();
	}
	
	public final int getNumVertices() {
		return this.vertices.getNumVertices();
	}
}
