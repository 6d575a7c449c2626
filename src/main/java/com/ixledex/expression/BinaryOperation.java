/*
 * A node of an expression tree that applies one of + - * / to the values of its two
 * sub-operations; both sides are given the same variables.
 */
package com.ixledex.expression;

import app.render.ConstantOperation;

/**
 * left operator right, with operator one of + - * /.
 */
public final class BinaryOperation implements Operation {
	public final char operator;
	public final Operation left;
	public final Operation right;

	public BinaryOperation(final char operator, final Operation left, final Operation right) {
		// Any other operator is rejected here, so the default branch of eval can only be division.
		if ("+-*/".indexOf(operator) < 0) {
			throw new IllegalArgumentException("Unknown operator " + operator);
		}
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public final float eval(final float... vars) {
		final float a = this.left.eval(vars);
		final float b = this.right.eval(vars);
		return switch (this.operator) {
			case '+' -> a + b;
			case '-' -> a - b;
			case '*' -> a * b;
			default -> a / b;
		};
	}

	@Override
	public final Operation simplify() {
		final Operation l = this.left.simplify();
		final Operation r = this.right.simplify();
		final Operation s = new BinaryOperation(this.operator, l, r);
		// When both simplified sides are constants, the node is evaluated once with no variables
		// and folded, so 2*3 becomes 6; otherwise a new node over the simplified sides is
		// returned.
		return (l instanceof ConstantOperation && r instanceof ConstantOperation) ? new ConstantOperation(s.eval()) : s;
	}
}
