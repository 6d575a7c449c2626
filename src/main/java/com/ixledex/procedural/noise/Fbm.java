package com.ixledex.procedural.noise;

import com.ixledex.procedural.ConstantParam;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.function.Function;
import com.ixledex.procedural.function.PartialFunction;
import com.ixledex.procedural.modifier.TranslateDomain;
import com.ixledex.procedural.util.Interpolator;

/**
 * Fractal Brownian Motion is sum of octaves: fbm(x,y,z) = sum(noise_n(x,y,z)).
 */
public class Fbm extends Octaver
{
    private static PartialFunction normalizeFunction = PartialFunction.of("@0 * 0.5 + 0.5");
    public final IFunction          source;
    private final transient IFunction   noiseSource;

    /**
     * Results are mapped from [-1, 1] to [0, 1] using <code>@result * 0.5 + 0.5</code>
     * @param p fbm parameters
     */
    public Fbm(OctaverParam p)
    {
        this(p, DEFAULT_INTERPOLATOR, null);
    }

    /**
     * Results are mapped from [-1, 1] to [0, 1] using <code>@result * 0.5 + 0.5</code>
     * @param p fbm parameters
     * @param sourceFunction octaver can use another noise generation functions like OpenSimplex
     */
    public Fbm(OctaverParam p, IFunction sourceFunction)
    {
        this(p, DEFAULT_INTERPOLATOR, sourceFunction);
    }

    /**
     * Results are mapped from [-1, 1] to [0, 1] using <code>@result * 0.5 + 0.5</code>
     * @param p fbm parameters
     * @param interpolator is used for {@link com.ixledex.procedural.noise.ImprovedPerlin} noise only
     * @param sourceFunction octaver can use another noise generation functions like OpenSimplex
     */
    public Fbm(OctaverParam p, Interpolator interpolator, IFunction sourceFunction)
    {
        super(p, interpolator);
        {
            this.source = sourceFunction;
            // Without a source function an ImprovedPerlin with this interpolator is used;
            // otherwise the interpolator is ignored here.
            this.noiseSource = source != null ? source : new ImprovedPerlin(interpolator);
        }
        // Runs only after noiseSource has been assigned.
        initCache();
    }

    @Override
    public IFunction getNoiseFunction(int index)
    {
        // Every octave index gets the same function: the source with its domain shifted by the
        // seed, then normalized.
        final ConstantParam seedParam = ConstantParam.of(p.seed);
        return Function.of(normalizeFunction, new TranslateDomain(noiseSource, seedParam, seedParam));
    }
}
