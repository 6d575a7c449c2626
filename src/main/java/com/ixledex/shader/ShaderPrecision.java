package com.ixledex.shader;

/**
 * GLSL precision of a declaration. toString is the macro token that the generated code defines as
 * the ES qualifier (empty elsewhere); NOP declares no precision and prints as nothing.
 */
public enum ShaderPrecision {
	HIGHP("HIGHP"), MEDIUMP("MEDIUMP"), LOWP("LOWP"), NOP("");
	
	private final String token;
	
	private ShaderPrecision(final String token) {
		this.token = token;
	}
	
	/** The higher of two precisions (HIGHP above MEDIUMP above LOWP above NOP); null counts as NOP. */
	public static final ShaderPrecision max(final ShaderPrecision a, final ShaderPrecision b) {
		if(a == null) return b;
		if(b == null) return a;
		return a.ordinal() <= b.ordinal() ? a : b;
	}
	
	@Override
	public final String toString() {
		return this.token;
	}
}
