package com.ixledex.shader;

/**
 * GLSL types of shader inputs and uniforms; toString is the GLSL keyword. LightMaterial is the set
 * of flattened light uniforms of {@link LightMaterial} and has no keyword of its own.
 */
public enum ShaderType {
	Float("float"), Int("int"), vec2("vec2"), vec3("vec3"), vec4("vec4"), mat3("mat3"), mat4("mat4"),
	sampler2D("sampler2D"), samplerCube("samplerCube"), LightMaterial("LightMaterial");
	
	private final String keyword;
	
	private ShaderType(final String keyword) {
		this.keyword = keyword;
	}
	
	/** Samplers, whose value is the texture unit they read. */
	public final boolean isTextureUnit() {
		return this == sampler2D || this == samplerCube;
	}
	
	@Override
	public final String toString() {
		return this.keyword;
	}
}
