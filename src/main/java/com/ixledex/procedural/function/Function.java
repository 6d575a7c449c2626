/*
 * Combines several child functions through a PartialFunction. Each call evaluates every child at
 * the same point, writes the results into a per-thread float array in child order, and hands that
 * array to eval, so the expression's inputs are indexed by child position. Instances come only
 * from the static of factories, because the constructor is private. The string factory compiles
 * the expression through PartialFunction.of. Both derivative methods return the plain value and
 * leave delta untouched.
 */
package com.ixledex.procedural.function;

import com.ixledex.procedural.IFunction;

public final class Function implements IFunction {
    public final PartialFunction partialFunction;
    public final IFunction[] functions;

    /**
     * Each thread gets its own scratch array sized to functions.length, so concurrent callers
     * never share values. Reading functions inside initialValue is fine because it only runs on
     * the first get(), after the constructor has assigned the field. The array is reused on later
     * calls from the same thread, so anything eval keeps from it is overwritten by the next
     * evaluation.
     */
    private final transient ThreadLocal<float[]> localValues = new ThreadLocal<float[]>() {
        @Override
        protected final float[] initialValue() {
            return new float[functions.length];
        }
    };


    private Function(PartialFunction partialFunction, IFunction... functions) {
        this.partialFunction = partialFunction;
        this.functions = functions;
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        float[] localVals = localValues.get();
        for (int i = 0; i < localVals.length; i++) {
            localVals[i] = functions[i].get(x, y, z, layer);
        }
        return partialFunction.eval(localVals);
    }

    @Override
    public final float getDerivative(float x, float y, float z, int layer, float[] delta) {
        // The derivative is not computed; the plain value is returned
        return get(x, y, z, layer);
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        float[] localVals = localValues.get();
        for (int i = 0; i < localVals.length; i++) {
            localVals[i] = functions[i].get2D(x, y, layer);
        }
        return partialFunction.eval(localVals);
    }

    @Override
    public final float getDerivative2D(float x, float y, int layer, float[] delta) {
        // The derivative is not computed; the plain value is returned
        return get2D(x, y, layer);
    }

    /**
     * The varargs array is stored by reference, and its length fixes the size of every thread's
     * scratch array.
     */
    public static IFunction of(PartialFunction partialFunction, IFunction... functions) {
        return new Function(partialFunction, functions);
    }

    public static IFunction of(String partialFunction, IFunction... functions) {
        return new Function(PartialFunction.of(partialFunction), functions);
    }
}
