package com.ixledex.opengl;

/**
 * A GL context a binding can make current on the calling thread.
 */
public interface IGLContext {
	/** @return 1 if the context is current afterwards, 0 if it could not be made current */
	int makeCurrent();
	
	void release();
	
	void destroy();
}
