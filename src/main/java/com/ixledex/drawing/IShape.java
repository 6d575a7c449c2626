package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.Batch;

/** A 2D drawing element made of vertices, drawn as points or line segments. */
public interface IShape {
	ShapeType getType();
	
	/** False for a shape with nothing to draw. */
	boolean isActive();
	
	int getNumVertices();
	
	/** Indices it writes, in the primitive of {@link ShapeType#polygonType}. */
	int getNumIndices();
	
	/**
	 * Appends the vertices (position and colour) and indices to <code>batch</code>, the indices counted from the
	 * vertices already written. <code>matrix</code>, if not null, transforms the positions.
	 */
	void fill(Batch batch, Mat4x4 matrix);
}
