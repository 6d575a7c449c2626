/*
 * Gives the fragment's eye-frame position as a vec3 at V_P precision. prepare makes the compiler's
 * vEyeFrag block a dependency, and getCode copies that block's variable.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderType;

/** The position of the pixel seen from the eye, in the space of PixelNormal. */
public class PixelPosition extends CodeNode {
	public PixelPosition() {
		super("position", ShaderScope.Fragment, ShaderScope.Fragment);
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		// Registers the block so that its variable can be read in getCode.
		code.dependsOn(compiler, compiler.vEyeFrag);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return assign(compiler, ShaderType.vec3, Compiler.V_P, compiler.getVariable(compiler.vEyeFrag).name);
	}
}
