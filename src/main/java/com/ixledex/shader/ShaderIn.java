/*
 * Lists the vertex attributes generated shaders can declare, each fixed to the GLSL type and
 * precision it is declared with. Every morph input mirrors a base input's type and precision, so
 * vertex2 and targetPos0 to targetPos3 match vertex.
 */
package com.ixledex.shader;

/**
 * Vertex attributes of generated shaders; the name is the GLSL attribute name. The "2" inputs are
 * the second key frame of a morph, the target inputs the four morph target offsets.
 */
public enum ShaderIn {
	/**
	 * Positions and target position offsets use HIGHP; normals, tangents, texture coordinates and
	 * skin data use MEDIUMP; colours use LOWP.
	 */
	vertex(ShaderType.vec3, ShaderPrecision.HIGHP), vertex2(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal(ShaderType.vec3, ShaderPrecision.MEDIUMP), normal2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent(ShaderType.vec3, ShaderPrecision.MEDIUMP), tangent2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	uv(ShaderType.vec2, ShaderPrecision.MEDIUMP), uv2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	uvSet2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	color(ShaderType.vec4, ShaderPrecision.LOWP), color2(ShaderType.vec4, ShaderPrecision.LOWP),
	skinIDs(ShaderType.vec4, ShaderPrecision.MEDIUMP), skinWeights(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	targetPos0(ShaderType.vec3, ShaderPrecision.HIGHP), targetPos1(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos2(ShaderType.vec3, ShaderPrecision.HIGHP), targetPos3(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetNrm0(ShaderType.vec3, ShaderPrecision.MEDIUMP), targetNrm1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm2(ShaderType.vec3, ShaderPrecision.MEDIUMP), targetNrm3(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan0(ShaderType.vec3, ShaderPrecision.MEDIUMP), targetTan1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan2(ShaderType.vec3, ShaderPrecision.MEDIUMP), targetTan3(ShaderType.vec3, ShaderPrecision.MEDIUMP);
	
	/**
	 * Set once per constant, so every shader declaring the attribute gets the same declaration.
	 */
	public final ShaderType type;
	public final ShaderPrecision precision;
	
	private ShaderIn(final ShaderType type, final ShaderPrecision precision) {
		this.type = type;
		this.precision = precision;
	}
}
