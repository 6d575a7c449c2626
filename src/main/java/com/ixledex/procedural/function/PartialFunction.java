/*
 * Turns an expression string into an evaluator over an array of input values. of first asks the
 * shared compiler for an evaluable form. If that throws, the stack trace is logged and a
 * ParsedPartialFunction is returned instead. That fallback parses and simplifies the expression
 * once, then interprets the resulting Operation on each eval.
 */
package com.ixledex.procedural.function;

import com.ixledex.expression.ExpressionParser;
import com.ixledex.expression.Operation;
import com.ixledex.expression.compiler.ExpressionCompiler;
import com.ixledex.io.log.Log;

public abstract class PartialFunction {
    private static final ExpressionCompiler compiler = new ExpressionCompiler();

    public final String expression;


    public PartialFunction(String expression) {
        this.expression = expression;
    }

    public abstract float eval(float[] vals);


    public static PartialFunction of(String expression) {
        try {
            return compiler.evaluable(expression);
        } catch (Throwable e) {
            Log.printStack(e);
            return new ParsedPartialFunction(expression);
        }
    }



    static final class ParsedPartialFunction extends PartialFunction {
        private final transient Operation operation;

        public ParsedPartialFunction(String expression) {
            super(expression);
            operation = ExpressionParser.parse(expression).simplify();
        }

        @Override
        public final float eval(float[] vals) {
            return operation.eval(vals);
        }
    }
}
