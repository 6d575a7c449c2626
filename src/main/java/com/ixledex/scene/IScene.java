package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;

/**
 * What a scene target drives on its GL thread: reshape before init, then one render per frame.
 */
public interface IScene {
	void init(IGLApi glApi);
	
	void render(IGLApi glApi);
	
	void reshape(IGLApi glApi, Viewport viewport);
	
	/**
	 * The context was replaced by one sharing nothing with the old one: every GL object is gone.
	 * init follows.
	 */
	void onContextLost(IGLApi glApi);
}
