package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;

/**
 * A surface with a GL context that runs an {@link IScene} in its render loop.
 */
public interface ISceneTarget {
	/**
	 * Binds the scene and the capabilities the context is made with. The shared api, when it is of
	 * this target's library, gives the context to share objects with; otherwise it is ignored.
	 */
	void init(IScene scene, DisplayCapabilities capabilities, IGLApi sharedApi);
	
	IGLApi getGLApi();
	
	IScene getScene();
	
	IApplication getApplication();
	
	DisplayCapabilities getCapabilities();
	
	GLApiName getGLApiName();
	
	RenderLoop getRenderLoop();
	
	/**
	 * @return null unless the capabilities asked for a loader context and the context exists
	 */
	IGLLoaderContext getLoaderContext();
	
	IComponent getComponent();
}
