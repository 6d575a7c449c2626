package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/** An input of a node has a type the node can't use. */
public class WrongInputTypeException extends CompilerException {
	private static final long serialVersionUID = 1L;
	
	public WrongInputTypeException(final GraphNode node, final int input) {
		super("Wrong type of input " + input + " (" + node.getInput(input).name + ") of " + node);
	}
}
