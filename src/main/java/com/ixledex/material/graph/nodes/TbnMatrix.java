/*
 * Vertex-scope graph node that outputs the compiler's tbn matrix as a mat3; prepare must run
 * before getCode so the tbn code is part of the block the assignment reads from.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

/** The tangent to eye space matrix (columns tangent, bitangent, normal): tbn * v is in eye space. */
public class TbnMatrix extends CodeNode {
	public TbnMatrix() {
		super("tbn", ShaderScope.Vertex, ShaderScope.Vertex);
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		// Registers compiler.tbn as a dependency, so the variable named in getCode is produced
		// ahead of this node's assignment.
		code.dependsOn(compiler, compiler.tbn);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return assign(compiler, ShaderType.mat3, Compiler.N_P, compiler.getVariable(compiler.tbn).name);
	}
}
