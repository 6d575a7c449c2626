package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

/**
 * A scene target's GL binding: the GL calls of its current context.
 */
public interface IGLApi {
	IGL getGL();
	
	ISceneTarget getSceneTarget();
}
