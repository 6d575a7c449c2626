/*
 * A recursive-descent parser: sum calls product, product calls unary, and unary calls back into
 * sum for parentheses and function arguments, which gives * and / precedence over + and -. All the
 * methods share one cursor, pos, over text, and peek skips whitespace before each read. parse
 * fails unless peek reaches the end after the top-level sum. Each error message carries pos and
 * the whole text.
 */
package com.ixledex.expression;

import app.render.ConstantOperation;
import app.render.VariableOperation;

import java.util.function.IntPredicate;

/**
 * Parses arithmetic on float numbers and variables @0, @1...: + - * / with the usual precedence
 * and left associativity, unary minus, parentheses and calls of MathFunc functions such as abs(x).
 */
public final class ExpressionParser {
	private final String text;
	private int pos;

	private ExpressionParser(final String text) {
		this.text = text;
	}

	/**
	 * @throws IllegalArgumentException if the text is not a whole expression
	 */
	public static Operation parse(final String expression) {
		final ExpressionParser parser = new ExpressionParser(expression);
		final Operation operation = parser.sum();
		if (parser.peek() != 0) {
			throw parser.error("Unexpected '" + parser.peek() + "'");
		}
		return operation;
	}

	private Operation sum() {
		Operation operation = product();
		// Each new node takes the tree built so far as its left side, so 1-2-3 parses as (1-2)-3.
		for (char c; (c = peek()) == '+' || c == '-';) {
			this.pos++;
			operation = new BinaryOperation(c, operation, product());
		}
		return operation;
	}

	private Operation product() {
		Operation operation = unary();
		for (char c; (c = peek()) == '*' || c == '/';) {
			this.pos++;
			operation = new BinaryOperation(c, operation, unary());
		}
		return operation;
	}

	private Operation unary() {
		final char c = peek();
		if (c == '-') {
			this.pos++;
			// Unary minus becomes 0 minus its operand, read by recursing into unary, so -2*3 is
			// (-2)*3 and --x is accepted.
			return new BinaryOperation('-', new ConstantOperation(0f), unary());
		}
		if (c == '(') {
			this.pos++;
			final Operation operation = sum();
			expect(')');
			return operation;
		}
		if (c == '@') {
			this.pos++;
			return new VariableOperation(Integer.parseInt(token(Character::isDigit, "variable index")));
		}
		if (Character.isDigit(c) || c == '.') {
			try {
				// The token takes any run of digits and dots, so 1.2.3 is read whole, then fails
				// in parseFloat and is reported as Bad number.
				return new ConstantOperation(Float.parseFloat(token(d -> Character.isDigit(d) || d == '.', "number")));
			} catch (final NumberFormatException e) {
				throw error("Bad number");
			}
		}
		if (Character.isLetter(c)) {
			// A name must be followed by a parenthesised argument; a bare x throws Expected '('.
			final String name = token(Character::isLetterOrDigit, "name");
			expect('(');
			final Operation argument = sum();
			expect(')');
			return new FunctionOperation(name, argument);
		}
		throw error(c == 0 ? "Unexpected end" : "Unexpected '" + c + "'");
	}

	private String token(final IntPredicate accepted, final String what) {
		final int start = this.pos;
		// Unlike peek, this does not skip whitespace, so in "1 2" the token is 1 and parse then
		// fails on '2'.
		while (this.pos < this.text.length() && accepted.test(this.text.charAt(this.pos))) {
			this.pos++;
		}
		if (start == this.pos) {
			throw error("Expected " + what);
		}
		return this.text.substring(start, this.pos);
	}

	private void expect(final char c) {
		if (peek() != c) {
			throw error("Expected '" + c + "'");
		}
		this.pos++;
	}

	/**
	 * Skips blanks and returns the next character, 0 at the end.
	 */
	private char peek() {
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
			this.pos++;
		}
		return this.pos < this.text.length() ? this.text.charAt(this.pos) : 0;
	}

	private IllegalArgumentException error(final String message) {
		return new IllegalArgumentException(message + " at " + this.pos + " in \"" + this.text + "\"");
	}
}
