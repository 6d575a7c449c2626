package com.ixledex.procedural;

/**
 * A function that is also sampled at integer positions of a grid of known size.
 */
public interface IExplicitFunction extends IFunction {

	float getExplicit(int x, int y, int z, int layer);

	default float getExplicit2D(final int x, final int y, final int layer) {
		return getExplicit(x, y, 0, layer);
	}

	int getWidth();

	int getHeight();

	int getDepth();

	int getLayers();
}
