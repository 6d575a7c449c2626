package com.ixledex.expression;

/**
 * A node of a parsed expression. Variable @i reads vars[i].
 */
public interface Operation {

	float eval(float... vars);

	/**
	 * Returns an equivalent operation with constant sub-expressions folded.
	 */
	Operation simplify();
}
