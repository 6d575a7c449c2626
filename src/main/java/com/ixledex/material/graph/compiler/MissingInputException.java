package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/** A required input of a node is not connected. */
public class MissingInputException extends CompilerException {
	private static final long serialVersionUID = 1L;
	
	public MissingInputException(final GraphNode node, final int input) {
		super("Missing input " + input + " (" + node.getInput(input).name + ") of " + node);
	}
}
