package com.ixledex.pipeline;

import app.render.QuadPostPass;

/** Something a pipeline pass draws: the geometry a draw command names. */
public interface IPipelineRenderable {
	/** Draws into the framebuffer and view the pass has set, with the pass's renderer. */
	void render(QuadPostPass pass);
}
