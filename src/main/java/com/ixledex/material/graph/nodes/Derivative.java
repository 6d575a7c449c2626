/*
 * Emits a screen-space derivative of one fragment input as dFdx or dFdy. prepare checks the axis
 * and adds the derivatives extension to the code block, and getCode emits dFdy for any axis other
 * than 0, so the check in prepare is what keeps values such as 2 out. The result keeps the input's
 * type at highp.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderPrecision;

/** The screen-space derivative of the input along x (axis 0) or y (axis 1). */
public class Derivative extends CodeNode {
	/** The ES extension giving dFdx, dFdy and fwidth. */
	static final String EXTENSION = "GL_OES_standard_derivatives";
	
	/**
	 * Defaults to 0, so a node whose axis is never set gives dFdx.
	 */
	private int axis;
	
	public Derivative() {
		super("derivative", ShaderScope.Fragment, ShaderScope.Fragment, "value");
	}
	
	public final void setAxis(final int axis) {
		this.axis = axis;
	}
	
	@Override
	void prepare(final Compiler compiler, final Block block, final CodeBlock code, final ShaderScope scope) {
		if(this.axis != 0 && this.axis != 1) throw new WrongFieldValueException(this, "axis");
		code.extensions.add(EXTENSION);
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable v = genInput(compiler, 0);
		return assign(compiler, v.type, ShaderPrecision.HIGHP, (this.axis == 0 ? "dFdx(" : "dFdy(") + v + ")");
	}
}
