/*
 * Builds octave noise whose layer is the absolute value of a base noise, shifted by the seed. With
 * no source supplied, it falls back to ImprovedPerlin using the chosen interpolator.
 * getNoiseFunction returns that layer for an octave.
 */
package com.ixledex.procedural.noise;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.function.Function;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.procedural.modifier.TranslateDomain;
import com.ixledex.procedural.util.Interpolator;

/**
 * Billowy algorithm is fbm solution: fbm(x,y,z) = abs(noise(x,y,z)).
 */
public class BillowyTurbulence extends Octaver
{
    private static PartialFunction absFunction = PartialFunction.of("abs(@0)");
    public final IFunction         source;
    private final transient IFunction noiseSource;

    public BillowyTurbulence(OctaverParam p)
    {
        this(p, DEFAULT_INTERPOLATOR, null);
    }

    public BillowyTurbulence(OctaverParam p, IFunction sourceFunction)
    {
        this(p, DEFAULT_INTERPOLATOR, sourceFunction);
    }

    public BillowyTurbulence(OctaverParam p, Interpolator interpolator, IFunction sourceFunction)
    {
        super(p, interpolator);
        {
            this.source = sourceFunction;
            // source stays null when none was passed, while noiseSource always holds a function to
            // sample.
            this.noiseSource = source != null ? source : new ImprovedPerlin(interpolator);
        }
        initCache();
    }

    @Override
    public IFunction getNoiseFunction(int index)
    {
        // The index is ignored, so every octave gets the same layer; the one seed value is passed
        // for both translate parameters.
        final ConstantParam seedParam = ConstantParam.of(p.seed);
        return Function.of(absFunction, new TranslateDomain(noiseSource, seedParam, seedParam));
    }
}
