package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.TimerSystem;

/**
 * Base of application scenes, built with the target it runs on. Each frame advances the render
 * loop's timer and hands the {@link SceneView} to its renderable, with the view's projection and
 * modelview loaded into the GL state.
 */
public abstract class Scene implements IScene {
	private final ISceneTarget sceneTarget;
	private final SceneView sceneView;
	
	protected Scene(final ISceneTarget sceneTarget) {
		this.sceneTarget = sceneTarget;
		this.sceneView = new SceneView();
	}
	
	public final ISceneTarget getSceneTarget() {
		return this.sceneTarget;
	}
	
	public final SceneView getSceneView() {
		return this.sceneView;
	}
	
	public final TimerSystem getTimer() {
		return this.sceneTarget.getRenderLoop().getTimer();
	}
	
	/**
	 * Starts a timer frame, so the first rendered frame does not count the time spent before init.
	 */
	@Override
	public void init(final IGLApi glApi) {
		getTimer().update();
	}
	
	@Override
	public void reshape(final IGLApi glApi, final Viewport viewport) {
		this.sceneView.reshape(viewport);
	}
	
	/**
	 * Does nothing but advance the timer until a renderable is set.
	 */
	@Override
	public void render(final IGLApi glApi) {
		getTimer().update();
		final ISceneViewRenderable renderable = this.sceneView.getRenderable();
		if (renderable == null)
			return;
		final GLc glc = glApi.getGL().getGLc();
		glc.getProjection().set(this.sceneView.getProjection().getMatrix());
		glc.getModelview().set(this.sceneView.getModelview().getMatrix());
		renderable.render(glApi, this.sceneView);
	}
}
