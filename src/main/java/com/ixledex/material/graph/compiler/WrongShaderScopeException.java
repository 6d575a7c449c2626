package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/** A node is used in a stage it can't be computed in. */
public class WrongShaderScopeException extends CompilerException {
	private static final long serialVersionUID = 1L;
	
	public WrongShaderScopeException(final GraphNode node) {
		super("Wrong shader stage for " + node);
	}
}
