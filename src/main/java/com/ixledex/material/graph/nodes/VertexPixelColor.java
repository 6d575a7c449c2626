/*
 * Vertex-scope node that exposes the color vertex attribute as a vec4 output: prepare registers
 * the attribute under its ShaderIn name, and getCode assigns that same name to the output at C_P
 * precision.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderType;

/** The vertex colour (rgba), interpolated for pixels. */
public class VertexPixelColor extends CodeNode {
	public VertexPixelColor() {
		super("color", ShaderScope.Vertex, ShaderScope.Vertex);
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		// The attribute is registered by its key alone, with a null value.
		code.attributes.put(ShaderIn.color.name(), null);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		return assign(compiler, ShaderType.vec4, Compiler.C_P, ShaderIn.color.name());
	}
}
