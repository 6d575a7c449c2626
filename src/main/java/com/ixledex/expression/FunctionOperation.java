/*
 * Represents a call of a one-argument float function of MathFunc, named at construction. The
 * constructor resolves the function once into a method handle, so an unknown name fails when the
 * node is built rather than when it is evaluated. eval computes the argument first and then
 * applies the function. simplify folds the call into a constant when its simplified argument is a
 * constant.
 */
package com.ixledex.expression;

import app.render.ConstantOperation;

import com.ixledex.math.MathFunc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * name(argument), calling the public static float function of that name in MathFunc, e.g. abs.
 */
public final class FunctionOperation implements Operation {
	public final String name;
	public final Operation argument;

	private final transient MethodHandle function;

	/**
	 * @throws IllegalArgumentException if MathFunc has no static float name(float)
	 */
	public FunctionOperation(final String name, final Operation argument) {
		this.name = name;
		this.argument = argument;
		try {
			// The public lookup with the exact type (float)float only finds a public static method
			// taking and returning float, so an overload with another signature does not match.
			this.function = MethodHandles.publicLookup().findStatic(MathFunc.class, name, MethodType.methodType(float.class, float.class));
		} catch (final ReflectiveOperationException e) {
			throw new IllegalArgumentException("Unknown function " + name, e);
		}
	}

	@Override
	public final float eval(final float... vars) {
		final float a = this.argument.eval(vars);
		try {
			// invokeExact needs the call site's type to be exactly (float)float, which the float
			// cast supplies.
			return (float) this.function.invokeExact(a);
		} catch (final Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final Operation simplify() {
		final Operation a = this.argument.simplify();
		final Operation s = new FunctionOperation(this.name, a);
		// Calling eval with no variables is enough here because a constant argument reads none.
		return (a instanceof ConstantOperation) ? new ConstantOperation(s.eval()) : s;
	}
}
