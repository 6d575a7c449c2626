/*
 * Rotates the sampling point by the upper 3x3 part of a 4x4 matrix, then evaluates the wrapped
 * function there. The superclass receives null for all three transform functions, so only the
 * matrix changes the coordinates.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.math.Mat4x4;
import com.ixledex.procedural.IFunction;

import app.render.TransformedFunction;

public final class RotateDomain extends TransformedFunction {
    public final Mat4x4 matrix;

    public RotateDomain(IFunction function, Mat4x4 matrix) {
        super(function, null, null, null);
        this.matrix = matrix;
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        // Apply the rotational 3x3 part of the matrix
        float newX = matrix.m[0] * x + matrix.m[4] * y + matrix.m[8] * z;
        // Only indices 0-2, 4-6 and 8-10 are read, so the translation entries and the last row of
        // the matrix have no effect.
        float newY = matrix.m[1] * x + matrix.m[5] * y + matrix.m[9] * z;
        float newZ = matrix.m[2] * x + matrix.m[6] * y + matrix.m[10] * z;
        return function.get(newX, newY, newZ, layer);
    }
}
