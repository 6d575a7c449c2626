/*
 * Emits fragment code that discards the pixel when alpha is below the threshold and otherwise
 * passes the colour input on unchanged as the node's output.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/** Passes the colour on and discards the pixel when alpha is below THRESHOLD. */
public class AlphaTest extends CodeNode {
	public static final float THRESHOLD = 0.5f;
	
	public AlphaTest() {
		// Both scopes are Fragment because GLSL allows discard only there; input 0 is the colour
		// and input 1 the alpha.
		super("color", ShaderScope.Fragment, ShaderScope.Fragment, "color", "alpha");
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable color = genInput(compiler, 0);
		// Alpha must be exactly Float; a vector input throws WrongInputTypeException.
		final Variable alpha = input(compiler, 1, ShaderType.Float);
		// The output keeps the colour's own type and precision, so a vec4 stays vec4; with
		// THRESHOLD 0.5, an alpha of 0.4 discards and 0.5 passes.
		return "\tif(" + alpha + " < " + THRESHOLD + ") discard;\n" + assign(compiler, color.type, color.precision, color.name);
	}
}
