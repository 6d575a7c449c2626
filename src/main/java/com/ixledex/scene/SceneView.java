package com.ixledex.scene;

import com.ixledex.camera.Modelview;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;

/**
 * The view a {@link Scene} renders through (viewport, projection, modelview) and the renderable
 * that draws it.
 */
public final class SceneView {
	private final View view;
	private ISceneViewRenderable renderable;
	
	public SceneView() {
		this.view = new View(new Projection(false));
	}
	
	public void setRenderable(final ISceneViewRenderable renderable) {
		this.renderable = renderable;
	}
	
	ISceneViewRenderable getRenderable() {
		return this.renderable;
	}
	
	/**
	 * Takes the new viewport and fits the projection to its aspect ratio.
	 */
	void reshape(final Viewport viewport) {
		this.view.viewport.set(viewport);
		this.view.projection.setAspect(viewport.height > 0 ? (float) viewport.width / viewport.height : 1.0f);
	}
	
	public View getView() {
		return this.view;
	}
	
	public Viewport getViewport() {
		return this.view.viewport;
	}
	
	public Projection getProjection() {
		return this.view.projection;
	}
	
	public Modelview getModelview() {
		return this.view.modelview;
	}
}
