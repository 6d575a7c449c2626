package com.ixledex.drawing;

import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/** A shape over a list of vertices in one colour (white until set); subclasses say which vertices connect. */
public abstract class AbstractShape implements IShape {
	protected final Vec3Array vertices;
	private final Color4 color = new Color4(1f, 1f, 1f, 1f);
	
	/** Copies <code>vertices</code>. */
	protected AbstractShape(final Vec3Array vertices) {
		this.vertices = vertices.clone();
	}
	
	public final void setColor(final Color4 color) {
		this.color.set(color);
	}
	
	@Override
	public final boolean isActive() {
		return getNumIndices() > 0;
	}
	
	@Override
	public final int getNumVertices() {
		return this.vertices.length;
	}
	
	@Override
	public final void fill(final Batch batch, final Mat4x4 matrix) {
		final int first = batch.getNumVerticesWritten();
		final byte[] rgba = Batch.c(this.color).clone();
		final Vec3 v = new Vec3();
		for(int i = 0; i < this.vertices.length; i++) {
			this.vertices.get(i, v);
			if(matrix != null)
				matrix.multiply(v, v);
			batch.putVertex(Batch.pos(v), null, null, rgba);
		}
		putIndices(batch, first);
	}
	
	/** Writes {@link #getNumIndices()} indices, vertex i being <code>first + i</code>. */
	protected abstract void putIndices(Batch batch, int first);
}
