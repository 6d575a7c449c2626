/*
 * Combines two fields with a smooth minimum, -log(e^(-32a) + e^(-32b))/32. Away from the seam the
 * result tracks min(a,b), and near it the corner is rounded. For example, a = b = 0 gives -ln2/32
 * ≈ -0.0217, slightly below both.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;

public final class Transition implements IFunction {
    public final IFunction primitive1;
    public final IFunction primitive2;

    public Transition(IFunction primitive1, IFunction primitive2) {
        this.primitive1 = primitive1;
        this.primitive2 = primitive2;
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        float shape1 = primitive1.get2D(x, y, layer);
        float shape2 = primitive2.get2D(x, y, layer);
        return softMin(shape1, shape2);
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        float shape1 = primitive1.get(x, y, z, layer);
        float shape2 = primitive2.get(x, y, z, layer);
        return softMin(shape1, shape2);
    }

    private static float softMin(float a, float b) {
        // A larger constant gives a sharper blend closer to the plain minimum; a smaller one
        // widens the rounded seam.
        float sm = 32f;
        return -MathFunc.log(MathFunc.exp(-sm*a)+MathFunc.exp(-sm*b))/sm;
    }
}
