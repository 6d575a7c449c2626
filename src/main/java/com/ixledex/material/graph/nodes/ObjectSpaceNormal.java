/*
 * Decodes an object-space normal map sample in the fragment stage. prepare declares the
 * normalMatrix uniform, and getCode remaps the vec3 input from 0..1 to -1..1, transforms it by
 * that matrix and normalizes it.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/** The eye-space unit normal from an object-space normal map value (xyz in 0..1). */
public class ObjectSpaceNormal extends CodeNode {
	public ObjectSpaceNormal() {
		super("normal", ShaderScope.Fragment, ShaderScope.Fragment, "normalMap");
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable n = input(compiler, 0, ShaderType.vec3);
		// For example, a sample of (0.5, 0.5, 1.0) becomes (0, 0, 1) before the matrix is applied.
		return assign(compiler, ShaderType.vec3, Compiler.N_P,
				"normalize(" + ShaderUniform.BuiltIn.normalMatrix + " * (" + n + " * 2.0 - 1.0))");
	}
}
