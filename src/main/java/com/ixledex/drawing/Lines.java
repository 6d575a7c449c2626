package com.ixledex.drawing;

import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/** Separate segments from vertex pairs 0-1, 2-3...; an odd last vertex is not drawn. */
public final class Lines extends AbstractShape {
	public Lines(final Vec3Array points) {
		super(points);
	}
	
	@Override
	public ShapeType getType() {
		return ShapeType.Line;
	}
	
	@Override
	public int getNumIndices() {
		return this.vertices.length & ~1;
	}
	
	@Override
	protected void putIndices(final Batch batch, final int first) {
		for(int i = 0, n = getNumIndices(); i < n; i++)
			batch.putIndex(first + i);
	}
}
