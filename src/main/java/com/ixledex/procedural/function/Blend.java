/*
 * Mixes two functions point by point: each call evaluates function1, function2 and control at the
 * same coordinates and layer, then passes the three values to the interpolator with the control
 * value as the third argument. The interpolator returns a wider type, so the result is narrowed to
 * float.
 */
package com.ixledex.procedural.function;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

public final class Blend implements IFunction {
    public final IFunction function1;
    public final IFunction function2;
    public final IFunction control;
    public final Interpolator interpolator;

    public Blend(IFunction function1, IFunction function2, IFunction control) {
        this(function1, function2, control, Interpolator.LINEAR);
    }

    public Blend(IFunction function1, IFunction function2, IFunction control, Interpolator interpolator) {
        this.function1 = function1;
        this.function2 = function2;
        this.control = control;
        this.interpolator = interpolator;
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        float val1 = function1.get2D(x, y, layer);
        float val2 = function2.get2D(x, y, layer);
        float controlVal = control.get2D(x, y, layer);
        // All three inputs are evaluated on every call, even when the control value would leave
        // one of them with no influence on the result.
        return (float)interpolator.interpolate(val1, val2, controlVal);
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        float val1 = function1.get(x, y, z, layer);
        float val2 = function2.get(x, y, z, layer);
        float controlVal = control.get(x, y, z, layer);
        return (float)interpolator.interpolate(val1, val2, controlVal);
    }
}
