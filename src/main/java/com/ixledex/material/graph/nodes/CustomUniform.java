package com.ixledex.material.graph.nodes;

import com.ixledex.shader.ShaderUniform;

/** A BuiltInUniform given at construction. */
public class CustomUniform extends BuiltInUniform {
	public CustomUniform(final ShaderUniform.BuiltIn builtIn) {
		setBuiltIn(builtIn);
	}
}
