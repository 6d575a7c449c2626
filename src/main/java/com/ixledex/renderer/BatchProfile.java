package com.ixledex.renderer;

/**
 * Counts the draw calls of a frame or a UI pass: batches, indices, vertices and how many batches
 * were blended. reset starts a new count.
 */
public final class BatchProfile {
	public int batches, indices, vertices, blendedBatches;
	
	public final void newBatch(final int numIndices, final int numVertices, final boolean blended) {
		this.batches++;
		this.indices += numIndices;
		this.vertices += numVertices;
		if (blended) this.blendedBatches++;
	}
	
	public final void newBatch(final int numIndices, final int numVertices) {
		newBatch(numIndices, numVertices, false);
	}
	
	public final void reset() {
		this.batches = 0;
		this.indices = 0;
		this.vertices = 0;
		this.blendedBatches = 0;
	}
}
