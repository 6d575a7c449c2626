package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;

/**
 * The vector a with an operation by b applied to some of its components only, e.g. a colour with
 * its alpha multiplied: multiply(color, coverage) with fields "a".
 */
public class FieldOp extends CodeNode {
	private final String operator;
	private String fields;
	
	private FieldOp(final String operator, final GraphNode a, final GraphNode b) {
		super("vector", ShaderScope.Both, ShaderScope.Both, "a", "b");
		this.operator = operator;
		connect(0, a);
		connect(1, b);
	}
	
	public static final FieldOp multiply(final GraphNode a, final GraphNode b) {
		return new FieldOp("*", a, b);
	}
	
	/** The components of a changed; null for all. */
	public final void setFields(final String fields) {
		this.fields = fields;
	}
	
	@Override
	public String getCode(final Compiler compiler, final Block block, final ShaderScope scope) {
		final Variable a = genInput(compiler, 0), b = genInput(compiler, 1);
		final int n = this.fields == null ? size(a.type) : this.fields.length();
		if(this.fields != null) FieldGetter.checkFields(this, this.fields, size(a.type));
		if(size(b.type) != 1 && size(b.type) != n) throw new WrongInputTypeException(this, 1);
		final String out = compiler.getOutputVariableName(this), target = this.fields == null ? out : out + "." + this.fields;
		return assign(compiler, a.type, a.precision, a.name) + "\t" + target + " " + this.operator + "= " + b + ";\n";
	}
}
