/*
 * Produces a fixed float that either stage can compute, assigned to the output variable as the
 * Java text of the value.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

public class ConstantFloat extends CodeNode {
	private final float value;
	
	public ConstantFloat(final float value) {
		super("value", ShaderScope.Both, ShaderScope.Both);
		this.value = value;
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		// Float.toString gives a literal with a decimal point for ordinary values, e.g. 1 becomes
		// "1.0", which GLSL reads as a float.
		return assign(compiler, ShaderType.Float, Compiler.N_P, Float.toString(this.value));
	}
}
