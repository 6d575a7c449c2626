package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** A stage output; "gl_" names are GLSL built-ins and are not declared. */
public final class Output extends Declaration {
	public Output(final ShaderType type, final ShaderPrecision precision, final int length, final String name,
			final String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	
	@Override
	protected final String qualifier(final int glslVersion, final ShaderScope scope) {
		return glslVersion >= 130 ? "out" : "varying";
	}
}
