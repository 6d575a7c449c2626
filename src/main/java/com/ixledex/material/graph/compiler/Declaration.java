package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

import java.util.Objects;

/**
 * A global declaration of a stage (uniform, attribute, varying or output), written inside
 * "#ifdef defineConditional" when that is set. Declarations sort by conditional, then name, so
 * those under one #ifdef are written together.
 */
public abstract class Declaration implements Comparable<Declaration> {
	public final ShaderType type;
	public final ShaderPrecision precision;
	/** Array length, -1 for a single value. */
	public final int length;
	public final String name;
	public String defineConditional;
	
	protected Declaration(final ShaderType type, final ShaderPrecision precision, final int length, final String name,
			final String defineConditional) {
		this.type = type;
		this.precision = precision;
		this.length = length;
		this.name = name;
		this.defineConditional = defineConditional;
	}
	
	/** The storage qualifier for the GLSL version and stage, e.g. "attribute" or "in". */
	protected abstract String qualifier(int glslVersion, ShaderScope scope);
	
	/** The GLSL declaration line, e.g. "uniform HIGHP mat4 projMatrix;". */
	public final String code(final int glslVersion, final ShaderScope scope) {
		final String q = qualifier(glslVersion, scope);
		final String p = this.precision == null ? "" : this.precision.toString();
		return (q.isEmpty() ? "" : q + " ") + (p.isEmpty() ? "" : p + " ") + this.type + " " + this.name
				+ (this.length > 0 ? "[" + this.length + "]" : "") + ";";
	}
	
	@Override
	public final int compareTo(final Declaration o) {
		final String a = this.defineConditional == null ? "" : this.defineConditional;
		final String b = o.defineConditional == null ? "" : o.defineConditional;
		final int c = a.compareTo(b);
		return c != 0 ? c : this.name.compareTo(o.name);
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || o.getClass() != getClass()) return false;
		final Declaration d = (Declaration)o;
		return this.type == d.type && this.precision == d.precision && this.length == d.length && this.name.equals(d.name)
				&& Objects.equals(this.defineConditional, d.defineConditional);
	}
	
	@Override
	public final int hashCode() {
		return this.name.hashCode();
	}
	
	@Override
	public final String toString() {
		return this.name;
	}
}
