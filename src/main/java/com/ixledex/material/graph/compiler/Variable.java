/*
 * Holds a local's name, GLSL type and optional precision, which nodes read to check input types
 * and to write the declaration of their output variable.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/** A local variable of main; toString is its name. */
public final class Variable {
	public final String name;
	public final ShaderType type;
	public final ShaderPrecision precision;
	
	public Variable(final String name, final ShaderType type, final ShaderPrecision precision) {
		this.name = name;
		this.type = type;
		this.precision = precision;
	}
	
	/** e.g. "MEDIUMP vec3 l0". */
	public final String declaration() {
		// A null precision, or one whose text is empty, drops the prefix, so the result is only
		// type and name, e.g. "vec3 l0".
		final String p = this.precision == null ? "" : this.precision.toString();
		return (p.isEmpty() ? "" : p + " ") + this.type + " " + this.name;
	}
	
	@Override
	public final String toString() {
		// Returning only the name lets nodes concatenate a Variable straight into GLSL
		// expressions.
		return this.name;
	}
}
