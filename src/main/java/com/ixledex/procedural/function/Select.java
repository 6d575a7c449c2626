/*
 * Chooses between two functions by testing a control value against a band from thresholdStart to
 * thresholdEnd, each evaluated at the same point. Inside the band the result is function2 and
 * outside it is function1. When fallOff is positive, each band edge becomes a transition zone
 * 2*falloff wide, where the interpolator mixes the two functions. Only the functions the chosen
 * branch needs are evaluated.
 */
package com.ixledex.procedural.function;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

public final class Select implements IFunction {
    public final IFunction function1;
    public final IFunction function2;
    public final IFunction control;
    public final IFunction thresholdStart;
    public final IFunction thresholdEnd;
    public final IFunction fallOff;
    public final Interpolator interpolator;

    public Select(IFunction function1, IFunction function2, IFunction control, IFunction thresholdStart, IFunction thresholdEnd, IFunction fallOff, Interpolator interpolator) {
        this.function1 = function1;
        this.function2 = function2;
        this.control = control;
        this.thresholdStart = thresholdStart;
        this.thresholdEnd = thresholdEnd;
        this.fallOff = fallOff;
        this.interpolator = interpolator;
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        float controlVal = control.get2D(x, y, layer);
        float tStart = thresholdStart.get2D(x, y, layer);
        float tEnd = thresholdEnd.get2D(x, y, layer);
        float falloff;
        // With a positive falloff the tests run in this order: below tStart-falloff gives
        // function1, below tStart+falloff blends function1 into function2, below tEnd-falloff
        // gives function2, below tEnd+falloff blends back, and anything else gives function1.
        // Where zones overlap, the earlier test wins.
        if ((falloff = fallOff.get2D(x, y, layer)) > 0) {
            if (controlVal < tStart-falloff) {
                return function1.get2D(x, y, layer);
            } else if (controlVal < tStart+falloff) {
                // The denominator reduces to 2*falloff, so the weight runs from 0 to 1 across the
                // zone; for example, tStart 0, falloff 0.1 and control 0.05 give (0.05+0.1)/0.2 =
                // 0.75.
                return (float)interpolator.interpolate(function1.get2D(x, y, layer), function2.get2D(x, y, layer), (controlVal-(tStart-falloff))/((tStart+falloff)-(tStart-falloff)));
            } else if (controlVal < tEnd - falloff) {
                return function2.get2D(x, y, layer);
            } else if (controlVal < tEnd + falloff) {
                // The arguments are swapped relative to the start zone, so the weight ramps from
                // function2 back to function1 as control rises past tEnd.
                return (float)interpolator.interpolate(function2.get2D(x, y, layer), function1.get2D(x, y, layer), (controlVal-(tEnd-falloff))/((tEnd+falloff)-(tEnd-falloff)));
            } else {
                return  function1.get2D(x, y, layer);
            }
        }
        // A zero or negative falloff gives a hard switch, and a control exactly equal to tStart or
        // tEnd counts as inside, returning function2.
        if (controlVal < tStart || controlVal > tEnd) {
            return function1.get2D(x, y, layer);
        } else {
            return function2.get2D(x, y, layer);
        }
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        float controlVal = control.get(x, y, z, layer);
        float tStart = thresholdStart.get(x, y, z, layer);
        float tEnd = thresholdEnd.get(x, y, z, layer);
        float falloff;
        // Same branch rules as get2D, using the 3D evaluations.
        if ((falloff = fallOff.get(x, y, z, layer)) > 0) {
            if (controlVal < tStart-falloff) {
                return function1.get(x, y, z, layer);
            } else if (controlVal < tStart+falloff) {
                return (float)interpolator.interpolate(function1.get(x, y, z, layer), function2.get(x, y, z, layer), (controlVal-(tStart-falloff))/((tStart+falloff)-(tStart-falloff)));
            } else if (controlVal < tEnd - falloff) {
                return function2.get(x, y, z, layer);
            } else if (controlVal < tEnd + falloff) {
                return (float)interpolator.interpolate(function2.get(x, y, z, layer), function1.get(x, y, z, layer), (controlVal-(tEnd-falloff))/((tEnd+falloff)-(tEnd-falloff)));
            } else {
                return  function1.get(x, y, z, layer);
            }
        }
        if (controlVal < tStart || controlVal > tEnd) {
            return function1.get(x, y, z, layer);
        } else {
            return function2.get(x, y, z, layer);
        }
    }
}
