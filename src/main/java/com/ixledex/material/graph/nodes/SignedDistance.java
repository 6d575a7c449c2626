package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Coverage of a signed distance field glyph: distance 0.5 is the edge, smoothed over about one
 * pixel: the width is the length of the distance's screen-space gradient, or fwidth (|dx| + |dy|)
 * when simplified. Input 1, the glyph uv, is optional; the width needs only the distance.
 */
public class SignedDistance extends CodeNode {
	private boolean simplified;
	
	public SignedDistance() {
		super("coverage", ShaderScope.Fragment, ShaderScope.Fragment, "distance", "uv");
	}
	
	public final void setSimplified(final boolean simplified) {
		this.simplified = simplified;
	}
	
	@Override
	boolean isOptional(final int index) {
		return index == 1;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		code.extensions.add(Derivative.EXTENSION);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable d = input(compiler, 0, ShaderType.Float);
		final String width = this.simplified ? "fwidth(" + d + ")" : "0.7071 * length(vec2(dFdx(" + d + "), dFdy(" + d + ")))";
		final Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.Float, ShaderPrecision.MEDIUMP);
		return "\t" + out.declaration() + "; {\n\t\t" + ShaderPrecision.MEDIUMP + " float w = max(" + width + ", 0.0001);\n\t\t" + out
				+ " = smoothstep(0.5 - w, 0.5 + w, " + d + ");\n\t}\n";
	}
}
