package com.ixledex.model;

/** The joint influences of one vertex: joint indices and their weights. */
public final class SkinVertex {
	/** Influences kept per vertex after weld, as stored by SkinVertices. */
	public static final int MAX_WEIGHTS = 4;
	
	public int[] ids;
	public float[] weights;
	
	public SkinVertex(final int count) {
		this.ids = new int[count];
		this.weights = new float[count];
	}
	
	/**
	 * Sums the weights of repeated joints, drops non-positive weights, keeps the MAX_WEIGHTS
	 * heaviest influences (heaviest first) and scales the weights to a sum of 1.
	 */
	public final void weld() {
		final int n = this.ids.length;
		final int[] ids = new int[n];
		final float[] weights = new float[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			int j = 0;
			while (j < count && ids[j] != this.ids[i])
				j++;
			if (j == count) {
				ids[count] = this.ids[i];
				weights[count++] = 0.0f;
			}
			weights[j] += this.weights[i];
		}
		// Selection of the heaviest positive influences
		final int kept = Math.min(count, MAX_WEIGHTS);
		int out = 0;
		float sum = 0.0f;
		for (; out < kept; out++) {
			int best = out;
			for (int j = out + 1; j < count; j++)
				if (weights[j] > weights[best])
					best = j;
			if (weights[best] <= 0.0f)
				break;
			final int id = ids[best];
			final float w = weights[best];
			ids[best] = ids[out];
			weights[best] = weights[out];
			ids[out] = id;
			weights[out] = w;
			sum += w;
		}
		this.ids = new int[out];
		this.weights = new float[out];
		for (int i = 0; i < out; i++) {
			this.ids[i] = ids[i];
			this.weights[i] = weights[i] / sum;
		}
	}
}
