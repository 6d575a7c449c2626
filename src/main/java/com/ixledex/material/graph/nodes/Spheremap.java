/*
 * Samples a 2D texture as a sphere map in the fragment stage. prepare registers a sampler for the
 * chosen map type, or passes null when none is set. getCode looks up the same texture unit,
 * divides r.xy by twice the length of r + (0, 0, 1), shifts the result by 0.5 and returns a vec4
 * at C_P precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * A sphere map lookup in the direction of the vec3 input r, at r.xy / (2 * length(r + (0, 0, 1)))
 * + 0.5 as the fixed pipeline's sphere map coordinates.
 */
public class Spheremap extends CodeNode {
	private Map.MapType map;
	
	public Spheremap() {
		super("spheremap", ShaderScope.Fragment, ShaderScope.Fragment, "direction");
	}
	
	public final void setMap(final Map.MapType map) {
		this.map = map;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		addMapSampler(code, this.map == null ? null : compiler.getTexture2DUnit(block, this.map));
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable r = input(compiler, 0, ShaderType.vec3);
		// The 0.0001 keeps the divisor above zero when r is (0, 0, -1). For example, r = (0, 0, 1)
		// gives length 2, a divisor of 4.0001 and uv (0.5, 0.5).
		return assign(compiler, ShaderType.vec4, Compiler.C_P, compiler.texture2DFunc() + "("
				+ compiler.getTexture2DUnit(block, this.map) + ", " + r + ".xy / (2.0 * length(" + r + " + vec3(0.0, 0.0, 1.0)) + 0.0001) + 0.5)");
	}
}
