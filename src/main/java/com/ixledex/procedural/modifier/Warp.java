/*
 * Builds a self-warping field: the aggregate is a TranslateDomain around the function. Its
 * per-axis offsets are the same function sampled at a fixed offset point and multiplied by a
 * per-axis scale. FunctionAggregator decides when createAggregate is invoked.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.math.Vec3;
import com.ixledex.procedural.FunctionAggregator;
import com.ixledex.procedural.IFunction;

public final class Warp extends FunctionAggregator {
    public final IFunction function;
    public final Vec3 offsetX;
    public final Vec3 offsetY;
    public final Vec3 offsetZ;
    public final Vec3 scale;


    public Warp(IFunction function, Vec3 offsetX, Vec3 offsetY, Vec3 offsetZ, Vec3 scale) {
        this.function = function;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.scale = scale;
    }

    @Override
    protected final IFunction createAggregate() {
        // For example, with offsetX (5,0,0) and scale.x 0.3, the x coordinate at point p shifts by
        // 0.3 times the function's value at p+(5,0,0).
        return new TranslateDomain(function, new OffsetScaledFunction(function, offsetX, scale.x), new OffsetScaledFunction(function, offsetY, scale.y), new OffsetScaledFunction(function, offsetZ, scale.z));
    }


    /**
     * Samples the wrapped function at the point plus a fixed offset and multiplies by a fixed
     * scale, passing the layer through unchanged.
     */
    static final class OffsetScaledFunction implements IFunction {
        private final IFunction function;
        private final Vec3 offset;
        private final float scale;

        public OffsetScaledFunction(IFunction function, Vec3 offset, float scale) {
            this.function = function;
            this.offset = offset;
            this.scale = scale;
        }

        @Override
        public final float get2D(float x, float y, int layer) {
            return function.get2D(x+offset.x, y+offset.y, layer)*scale;
        }

        @Override
        public final float get(float x, float y, float z, int layer) {
            return function.get(x+offset.x, y+offset.y, z+offset.z, layer)*scale;
        }
    }
}
