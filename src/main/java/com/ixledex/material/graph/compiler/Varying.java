package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** A vertex to fragment value: "varying" before GLSL 1.30, "out" then "in" from it. */
public final class Varying extends Declaration {
	public Varying(final ShaderType type, final ShaderPrecision precision, final int length, final String name,
			final String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	
	@Override
	protected final String qualifier(final int glslVersion, final ShaderScope scope) {
		if(glslVersion < 130) return "varying";
		return scope == ShaderScope.Vertex ? "out" : "in";
	}
}
