package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGL;

/**
 * Holds GL objects that must be deleted on a thread with the owning context current.
 */
public interface IDestroyable {
	void destroy(IGL gl);
}
