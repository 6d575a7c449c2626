package com.ixledex.drawing;

import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/** Connected segments through the vertices in order; a closed strip also joins the last to the first. */
public class LineStrip extends AbstractShape {
	private final boolean closed;
	
	public LineStrip(final Vec3Array points, final boolean closed) {
		super(points);
		this.closed = closed;
	}
	
	@Override
	public final ShapeType getType() {
		return ShapeType.Line;
	}
	
	/** Two per segment; closing needs at least three vertices. */
	@Override
	public final int getNumIndices() {
		final int n = this.vertices.length;
		return n < 2 ? 0 : 2 * (this.closed && n > 2 ? n : n - 1);
	}
	
	@Override
	protected final void putIndices(final Batch batch, final int first) {
		final int n = this.vertices.length;
		for(int i = 0, segments = getNumIndices() / 2; i < segments; i++) {
			batch.putIndex(first + i);
			batch.putIndex(first + (i + 1) % n);
		}
	}
}
