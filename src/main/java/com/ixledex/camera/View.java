package com.ixledex.camera;

import com.ixledex.opengl.IGL;

/**
 * A projection, the viewport it maps to and the modelview looking into the scene.
 */
public final class View {
	public final Projection projection;
	public final Viewport viewport;
	public final Modelview modelview;
	
	public View(final Projection projection) {
		this.projection = projection;
		this.viewport = new Viewport();
		this.modelview = new Modelview();
	}
	
	/**
	 * Applies the viewport to the GL context.
	 */
	public void setViewport(final IGL gl) {
		gl.glViewport(this.viewport.x, this.viewport.y, this.viewport.width, this.viewport.height);
	}
}
