/*
 * Multiplies each input coordinate by a per-axis scale function before sampling the wrapped
 * function. The three-argument constructor fixes the Z scale at a constant 1. For example, a
 * scaleX that returns 2 maps x=3 to 6.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;

import app.render.TransformedFunction;

public final class ScaleDomain extends TransformedFunction {
    public ScaleDomain(IFunction function, IFunction scaleX, IFunction scaleY) {
        super(function, scaleX, scaleY, ConstantParam.of(1f));
    }

    public ScaleDomain(IFunction function, IFunction scaleX, IFunction scaleY, IFunction scaleZ) {
        super(function, scaleX, scaleY, scaleZ);
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        // The scale functions are evaluated at the original point, not the scaled one, so a
        // varying scale is tied to the input coordinates.
        return function.get2D(
                x * transformX.get2D(x, y, layer),
                y * transformY.get2D(x, y, layer), layer);
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        return function.get(
                x * transformX.get(x, y, z, layer),
                y * transformY.get(x, y, z, layer),
                z * transformZ.get(x, y, z, layer), layer);
    }
}
