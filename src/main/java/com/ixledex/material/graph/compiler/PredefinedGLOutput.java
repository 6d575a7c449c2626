package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A graph output written to a GL built-in variable (e.g. gl_ClipDistance) instead of a fragment
 * output; it gets no output slot and no varying.
 */
public abstract class PredefinedGLOutput extends GraphNode {
	public PredefinedGLOutput(final String name) {
		super(name);
	}
}
