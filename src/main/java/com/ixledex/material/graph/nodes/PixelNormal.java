package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

/** The unit normal at the pixel, in eye space (tangent space when a normal map is used). */
public class PixelNormal extends CodeNode {
	public PixelNormal() {
		super("normal", ShaderScope.Fragment, ShaderScope.Fragment);
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.dependsOn(compiler, compiler.nEyeFrag);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return assign(compiler, ShaderType.vec3, Compiler.N_P, compiler.getVariable(compiler.nEyeFrag).name);
	}
}
