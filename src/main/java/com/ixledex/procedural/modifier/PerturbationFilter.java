/*
 * Distorts the domain of a wrapped function. At each point it reads a strength and per-axis
 * perturbation values, moves the coordinates by strength times perturbation, and samples the
 * wrapped function there. The Y and Z perturbators are sampled at the point shifted by their own
 * delta vectors. This lets one field drive several axes with different offsets. fbm builds a
 * two-axis filter from two Fbm instances that differ only in seed.
 */
package com.ixledex.procedural.modifier;

import com.ixledex.math.Vec3;
import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.noise.Fbm;
import com.ixledex.procedural.noise.OctaverParam;

public final class PerturbationFilter implements IFunction {
    public final IFunction function;
    public final IFunction strength;
    public final IFunction perturbatorX;
    public final IFunction perturbatorY;
    public final IFunction perturbatorZ;
    public final Vec3 deltaY;
    public final Vec3 deltaZ;

    /**
     * True only when the delta is zero and the Y perturbator is the very same object as X; then
     * the sample would be identical, so the X value is reused instead of evaluated again.
     */
    private final transient boolean sameYAsX;
    private final transient boolean sameZAsX;

    public PerturbationFilter(IFunction function, IFunction strength, IFunction perturbatorX, IFunction perturbatorY, Vec3 deltaY) {
        // The two-axis form supplies ConstantParam.of(0f) as the Z perturbator, with a zero delta.
        this(function, strength, perturbatorX, perturbatorY, ConstantParam.of(0f), deltaY, Vec3.ZERO);
    }

    public PerturbationFilter(IFunction function, IFunction strength, IFunction perturbatorX, IFunction perturbatorY, IFunction perturbatorZ, Vec3 deltaY, Vec3 deltaZ) {
        this.function = function;
        this.strength = strength;
        this.perturbatorX = perturbatorX;
        this.perturbatorY = perturbatorY;
        this.perturbatorZ = perturbatorZ;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;

        sameYAsX = deltaY.isZeroVector() && perturbatorX == perturbatorY;
        sameZAsX = deltaZ.isZeroVector() && perturbatorX == perturbatorZ;
    }

    @Override
    public final float get2D(float x, float y, int layer) {
        float str = strength.get2D(x, y, layer);
        float perturbX = perturbatorX.get2D(x, y, layer);
        float perturbY = sameYAsX ? perturbX : perturbatorY.get2D(x+deltaY.x, y+deltaY.y, layer);
        // For example, str 0.5, perturbX 0.2 and perturbY -0.4 at (1,1) sample the function at
        // (1.1, 0.8).
        return function.get2D(x + str*perturbX, y + str*perturbY, layer);
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        float str = strength.get(x, y, z, layer);
        float perturbX = perturbatorX.get(x, y, z, layer);
        float perturbY = sameYAsX ? perturbX : perturbatorY.get(x+deltaY.x, y+deltaY.y, z+deltaY.z, layer);
        float perturbZ = sameZAsX ? perturbX : perturbatorZ.get(x+deltaZ.x, y+deltaZ.y, z+deltaZ.z, layer);
        return function.get(
                x + str*perturbX,
                y + str*perturbY,
                z + str*perturbZ, layer);
    }

    public static IFunction fbm(IFunction function, IFunction strength, OctaverParam parameters) {
        Fbm xFunc = new Fbm(parameters);
        // Shifting the seed by 1 gives Y a different Fbm instance, so sameYAsX is false even with
        // a zero delta, and both fields are evaluated.
        OctaverParam yParams = new OctaverParam(parameters.numOctaves, parameters.seed+1f, parameters.frequency, parameters.persistence, parameters.lacunarity);
        Fbm yFunc = new Fbm(yParams);
        return new PerturbationFilter(function, strength, xFunc, yFunc, Vec3.ZERO);
    }
}
