package com.ixledex.material.graph.compiler;

/** A material graph that can't be compiled. */
public class CompilerException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public CompilerException(final String message) {
		super(message);
	}
}
