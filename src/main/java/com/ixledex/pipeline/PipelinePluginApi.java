package com.ixledex.pipeline;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

/** What a pipeline gives its plugins while they execute. */
public interface PipelinePluginApi {
	IGL getGL();
	
	IGLApi getGLApi();
	
	SceneView getSceneView();
	
	/** @return the pipeline's framebuffer of that name, null if there is none */
	Framebuffer getFramebuffer(String name);
	
	/** Starts the engine renderer on the pipeline's context; unbindRenderer ends it. */
	Renderer bindRenderer();
	
	void unbindRenderer();
	
	/** Runs one pipeline command now. */
	void execute(Command command);
}
