package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/** A setting of a node has an invalid value. */
public class WrongFieldValueException extends CompilerException {
	private static final long serialVersionUID = 1L;
	
	public WrongFieldValueException(final GraphNode node, final String field) {
		super("Wrong value of " + field + " in " + node);
	}
}
