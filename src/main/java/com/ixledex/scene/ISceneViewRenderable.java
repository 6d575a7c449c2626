package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

/**
 * Draws one frame of a {@link Scene} through its view.
 */
public interface ISceneViewRenderable {
	void render(IGLApi glApi, SceneView sceneView);
}
