package com.ixledex.procedural;

/**
 * A scalar function of a 3D point and a layer. Derivatives are written into the given array
 * unless it is the sentinel {@link #N}, which is compared by identity.
 */
public interface IFunction {

	/**
	 * Passed instead of a derivative array when no derivative is wanted.
	 */
	float[] N = new float[0];

	float get(float x, float y, float z, int layer);

	default float get2D(final float x, final float y, final int layer) {
		return get(x, y, 0f, layer);
	}

	/**
	 * Returns the value and, unless derivative is N, its gradient by central differences.
	 */
	default float getDerivative(final float x, final float y, final float z, final int layer, final float[] derivative) {
		if (derivative != N) {
			final float h = 1e-3f;
			derivative[0] = (get(x + h, y, z, layer) - get(x - h, y, z, layer)) / (2f * h);
			derivative[1] = (get(x, y + h, z, layer) - get(x, y - h, z, layer)) / (2f * h);
			derivative[2] = (get(x, y, z + h, layer) - get(x, y, z - h, layer)) / (2f * h);
		}
		return get(x, y, z, layer);
	}

	default float getDerivative2D(final float x, final float y, final int layer, final float[] derivative) {
		if (derivative != N) {
			final float h = 1e-3f;
			derivative[0] = (get2D(x + h, y, layer) - get2D(x - h, y, layer)) / (2f * h);
			derivative[1] = (get2D(x, y + h, layer) - get2D(x, y - h, layer)) / (2f * h);
		}
		return get2D(x, y, layer);
	}
}
