/*
 * Yields a float sign in the fragment stage from the compiler's faceSide block. prepare registers
 * that block as a dependency, and getCode reads its variable and maps it to 1.0 or -1.0.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

/** 1.0 where the interpolated normal faces the eye, -1.0 on the back side. */
public class FaceSide extends CodeNode {
	public FaceSide() {
		super("faceSide", ShaderScope.Fragment, ShaderScope.Fragment);
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.dependsOn(compiler, compiler.faceSide);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		// A faceSide value of exactly 0.0 counts as the front side and gives 1.0.
		return assign(compiler, ShaderType.Float, Compiler.N_P, compiler.getVariable(compiler.faceSide) + " >= 0.0 ? 1.0 : -1.0");
	}
}
