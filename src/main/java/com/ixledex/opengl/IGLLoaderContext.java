package com.ixledex.opengl;

import com.ixledex.opengl.helper.GLAction;

/**
 * A background thread with a context that shares objects with the display context, for loading
 * GL data off the render thread.
 */
public interface IGLLoaderContext {
	boolean isRunning();
	
	void start();
	
	void stop();
	
	/** Queues the action; it runs later on the loader thread, in queue order. */
	void runInGLContext(GLAction action);
}
