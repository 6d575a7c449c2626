package com.ixledex.model;

import java.nio.ByteBuffer;

/**
 * Packed skin influences: SkinVertex.MAX_WEIGHTS slots per vertex, a joint index byte and a weight
 * byte (0..255 for 0..1) each. A zero weight marks an unused slot.
 */
public final class SkinVertices implements Cloneable {
	private static final int SLOTS = SkinVertex.MAX_WEIGHTS;
	
	public final int length;
	public final byte[] jointIndices;
	public final byte[] weights;
	
	public SkinVertices(final int length) {
		this(length, new byte[length * SLOTS], new byte[length * SLOTS]);
	}
	
	private SkinVertices(final int length, final byte[] jointIndices, final byte[] weights) {
		this.length = length;
		this.jointIndices = jointIndices;
		this.weights = weights;
	}
	
	public final int getMatrixID(final int vertex, final int slot) {
		return this.jointIndices[vertex * SLOTS + slot] & 0xFF;
	}
	
	public final void setMatrixID(final int vertex, final int slot, final int id) {
		this.jointIndices[vertex * SLOTS + slot] = (byte) id;
	}
	
	public final float getWeight(final int vertex, final int slot) {
		return (this.weights[vertex * SLOTS + slot] & 0xFF) / 255.0f;
	}
	
	/** Number of used slots. */
	public final int getNumWeights(final int vertex) {
		int n = 0;
		for (int s = 0; s < SLOTS; s++)
			if (this.weights[vertex * SLOTS + s] != 0)
				n++;
		return n;
	}
	
	public final void set(final int vertex, final int slot, final int id, final float weight) {
		final int i = vertex * SLOTS + slot;
		this.jointIndices[i] = (byte) id;
		this.weights[i] = (byte) Math.round(Math.max(0.0f, Math.min(1.0f, weight)) * 255.0f);
	}
	
	/** The used slots of a vertex as a SkinVertex. */
	public final SkinVertex get(final int vertex) {
		final SkinVertex v = new SkinVertex(getNumWeights(vertex));
		for (int s = 0, n = 0; s < SLOTS; s++) {
			if (this.weights[vertex * SLOTS + s] != 0) {
				v.ids[n] = getMatrixID(vertex, s);
				v.weights[n++] = getWeight(vertex, s);
			}
		}
		return v;
	}
	
	/**
	 * Stores the influences of v welded (see SkinVertex.weld), so weights are normalized; the
	 * rounding error goes to the heaviest slot so the stored weights sum to 255.
	 */
	public final void set(final int vertex, final SkinVertex v) {
		final SkinVertex w = new SkinVertex(v.ids.length);
		System.arraycopy(v.ids, 0, w.ids, 0, v.ids.length);
		System.arraycopy(v.weights, 0, w.weights, 0, v.weights.length);
		w.weld();
		final int base = vertex * SLOTS;
		int total = 0;
		for (int s = 0; s < SLOTS; s++) {
			final boolean used = s < w.ids.length;
			this.jointIndices[base + s] = (byte) (used ? w.ids[s] : 0);
			final int q = used ? Math.round(w.weights[s] * 255.0f) : 0;
			this.weights[base + s] = (byte) q;
			total += q;
		}
		if (w.ids.length > 0)
			this.weights[base] = (byte) ((this.weights[base] & 0xFF) + 255 - total);
	}
	
	/** Copies vertex srcIndex of src to vertex dstIndex. */
	public final void set(final SkinVertices src, final int srcIndex, final int dstIndex) {
		System.arraycopy(src.jointIndices, srcIndex * SLOTS, this.jointIndices, dstIndex * SLOTS, SLOTS);
		System.arraycopy(src.weights, srcIndex * SLOTS, this.weights, dstIndex * SLOTS, SLOTS);
	}
	
	/** Copies the vertices of src from srcOffset on to this, starting at dstOffset. */
	public final void setElements(final SkinVertices src, final int srcOffset, final int dstOffset) {
		final int count = (src.length - srcOffset) * SLOTS;
		System.arraycopy(src.jointIndices, srcOffset * SLOTS, this.jointIndices, dstOffset * SLOTS, count);
		System.arraycopy(src.weights, srcOffset * SLOTS, this.weights, dstOffset * SLOTS, count);
	}
	
	public final void getMatrixIDs(final ByteBuffer out) {
		out.put(this.jointIndices, 0, this.length * SLOTS);
	}
	
	public final void getWeights(final ByteBuffer out) {
		out.put(this.weights, 0, this.length * SLOTS);
	}
	
	/** The vertices flagged in keep, in order; count is the number of flags set. */
	final SkinVertices trim(final boolean[] keep, final int count) {
		final SkinVertices out = new SkinVertices(count);
		for (int i = 0, j = 0; i < this.length; i++)
			if (keep[i])
				out.set(this, i, j++);
		return out;
	}
	
	@Override
	public final SkinVertices clone() {
		return new SkinVertices(this.length, this.jointIndices.clone(), this.weights.clone());
	}
}
