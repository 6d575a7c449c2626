/*
 * Declares a vertex input for a shader header; Declaration supplies the precision, type, name and
 * array length, and this class picks the storage qualifier.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** A vertex input: "attribute" before GLSL 1.30, "in" from it. */
public final class Attribute extends Declaration {
	public Attribute(final ShaderType type, final ShaderPrecision precision, final int length, final String name,
			final String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	
	@Override
	protected final String qualifier(final int glslVersion, final ShaderScope scope) {
		// Versions below 130 get "attribute" and 130 or later get "in"; the stage argument plays
		// no part.
		return glslVersion >= 130 ? "in" : "attribute";
	}
}
