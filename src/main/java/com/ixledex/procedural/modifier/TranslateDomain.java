/*
 * Shifts each input coordinate by a per-axis offset function before sampling the wrapped function,
 * with the offsets evaluated at the unshifted point. The three-argument constructor fixes the Z
 * offset at a constant 0. For example, a translateX returning 0.5 at x=1 samples the function at
 * x=1.5.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;

import app.render.TransformedFunction;

public final class TranslateDomain extends TransformedFunction {
    public TranslateDomain(IFunction function, IFunction translateX, IFunction translateY) {
        super(function, translateX, translateY, ConstantParam.of(0f));
    }

    public TranslateDomain(IFunction function, IFunction translateX, IFunction translateY, IFunction translateZ) {
        super(function, translateX, translateY, translateZ);
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        return function.get2D(
                x + transformX.get2D(x, y, layer),
                y + transformY.get2D(x, y, layer), layer);
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        return function.get(
                x + transformX.get(x, y, z, layer),
                y + transformY.get(x, y, z, layer),
                z + transformZ.get(x, y, z, layer), layer);
    }
}
