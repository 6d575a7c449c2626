/*
 * Builds a GLSL vector constructor from two inputs that are connected at construction, in either
 * stage. The output size is the sum of the two input sizes.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;

/** The components of a then b in one vector, e.g. rgb and alpha into a vec4; at most 4. */
public class FieldConcatenate extends CodeNode {
	public FieldConcatenate(final GraphNode a, final GraphNode b) {
		super("vector", ShaderScope.Both, ShaderScope.Both, "a", "b");
		connect(0, a);
		connect(1, b);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable a = genInput(compiler, 0), b = genInput(compiler, 1);
		// For example, a vec3 and a float give n = 4 and vec4(a, b), while a vec3 and a vec2 give
		// 5 and fail on input 1.
		final int n = size(a.type) + size(b.type);
		if(n > 4) throw new WrongInputTypeException(this, 1);
		// The precision is the higher of the two inputs' precisions.
		return assign(compiler, vector(n), ShaderPrecision.max(a.precision, b.precision), vector(n) + "(" + a + ", " + b + ")");
	}
}
