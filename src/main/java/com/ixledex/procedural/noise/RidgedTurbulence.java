package com.ixledex.procedural.noise;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.function.Function;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.procedural.modifier.TranslateDomain;
import com.ixledex.procedural.util.Interpolator;

/**
 * Ridged tulbulence. Extends {@link Octaver}.
 */
public class RidgedTurbulence extends Octaver {

    /**
     * Ridge function applied to each octave.
     */
    private static PartialFunction compiler = PartialFunction.of("1 - abs(@0)");

    /**
     * Source noise function, may be null.
     */
    public final IFunction source;

    /**
     * Base noise function: the source, or {@link ImprovedPerlin} when no source is given.
     */
    private final transient IFunction baseNoise;

    /**
     * With no source, each octave folds ImprovedPerlin noise.
     */
    public RidgedTurbulence(OctaverParam param) {
        this(param, DEFAULT_INTERPOLATOR, null);
    }

    public RidgedTurbulence(OctaverParam param, IFunction source) {
        this(param, DEFAULT_INTERPOLATOR, source);
    }

    public RidgedTurbulence(OctaverParam param, Interpolator interpolator, IFunction source) {
        super(param, interpolator);

        this.source = source;
        // The base noise is chosen before initCache, which reads it through getNoiseFunction.
        this.baseNoise = source != null ? source : new ImprovedPerlin(interpolator);

        // Octaver does not build the octave functions itself, so this call must follow the
        // baseNoise assignment.
        this.initCache();
    }

    /**
     * Every octave gets the same function: the base noise shifted by the seed and passed through 1
     * - abs(x). The index is unused, so octaves differ only by Octaver's coordinate scaling. A
     * source in [-1, 1] yields values in [0, 1], with zero crossings turned into ridges at 1.
     */
    @Override
    public IFunction getNoiseFunction(int i) {
        final ConstantParam seed = ConstantParam.of(this.p.seed);
        final TranslateDomain function = new TranslateDomain(this.baseNoise, seed, seed);
        return Function.of(compiler, function);
    }
}
