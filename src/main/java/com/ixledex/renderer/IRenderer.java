package com.ixledex.renderer;

/** Draws objects of one kind with the engine's renderer. */
public interface IRenderer<R> {
	void render(R object);
}
