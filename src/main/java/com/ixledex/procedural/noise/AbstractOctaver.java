/*
 * Base for octave-based noise functions; it holds the octave parameters and the interpolator, and
 * subclasses pass both to their underlying noise.
 */
package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

public abstract class AbstractOctaver implements IFunction
{
    /**
     * Weight of the first octave; IQTurbulence multiplies it by persistence after each octave.
     */
    protected static final float      DEFAULT_AMPLITUDE      = 1f;
    public static final Interpolator  DEFAULT_INTERPOLATOR   = Interpolator.HERMITE;
    public final OctaverParam         p;
    public final Interpolator         interpolator;

    public AbstractOctaver(OctaverParam p, Interpolator interpolator)
    {
        this.p = p;
        this.interpolator = interpolator;
    }
}
