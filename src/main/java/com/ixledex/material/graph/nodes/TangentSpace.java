package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * The tangent-space unit normal from a normal map value (xyz in 0..1). It pulls in the TBN
 * matrix, which switches eye vectors, light directions and normals of the shader to tangent space.
 */
public class TangentSpace extends CodeNode {
	public TangentSpace() {
		super("normal", ShaderScope.Fragment, ShaderScope.Fragment, "normalMap");
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.blocks.add(compiler.tbn);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable n = input(compiler, 0, ShaderType.vec3);
		return assign(compiler, ShaderType.vec3, Compiler.N_P, "normalize(" + n + " * 2.0 - 1.0)");
	}
}
