/*
 * Draws each vertex as its own point, with one index per vertex in vertex order, so vertex i gets
 * index first + i.
 */
package com.ixledex.drawing;

import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

public final class Points extends AbstractShape {
	public Points(final Vec3Array points) {
		super(points);
	}
	
	@Override
	public ShapeType getType() {
		return ShapeType.Point;
	}
	
	@Override
	public int getNumIndices() {
		// An empty vertex list gives zero indices, which makes the shape inactive.
		return this.vertices.length;
	}
	
	@Override
	protected void putIndices(final Batch batch, final int first) {
		for(int i = 0; i < this.vertices.length; i++)
			batch.putIndex(first + i);
	}
}
