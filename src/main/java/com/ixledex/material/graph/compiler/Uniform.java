/*
 * Declares a uniform for a stage's header; its qualifier is "uniform" for every GLSL version and
 * stage.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class Uniform extends Declaration {
	public Uniform(final ShaderType type, final ShaderPrecision precision, final int length, final String name,
			final String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	
	/**
	 * Takes the built-in's type, precision, array length and enum name with no #ifdef condition,
	 * so a user uniform equals it only when all of these match.
	 */
	public Uniform(final ShaderUniform.BuiltIn builtIn) {
		this(builtIn.type, builtIn.precision, builtIn.arrayLength, builtIn.name(), null);
	}
	
	@Override
	protected final String qualifier(final int glslVersion, final ShaderScope scope) {
		return "uniform";
	}
}
