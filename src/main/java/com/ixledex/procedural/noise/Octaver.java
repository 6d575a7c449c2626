/*
 * Sums several noise functions as octaves of one fractal signal. The first octave is sampled at
 * the coordinates times frequency, and each later one at the previous coordinates times
 * lacunarity, weighted by the previous weight times persistence. Subclasses supply each octave's
 * function through getNoiseFunction. initCache stores those functions in the array every get
 * method indexes, so it must run before any sample is taken. When normalize is set, the sum and
 * any derivative are divided by the total of the weights, giving a weighted average of the
 * octaves.
 */
package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Interpolator;

/**
 * <h1>Octaver</h1>
 * <p> </p>
 * Base class for octave based noise.
 */
public abstract class Octaver extends AbstractOctaver {

    /**
     * Default setting for the 'normalize' flag.
     */
    protected static final boolean DEFAULT_NORMALIZE = true;

    /**
     * Normalize the noise result.
     */
    public final boolean normalize;

    /**
     * Collection of noise functions for each octave.
     */
    private transient IFunction[] octaveFunctions;

    public Octaver(OctaverParam param, Interpolator interpolator) {
        this(param, interpolator, DEFAULT_NORMALIZE);
    }

    public Octaver(OctaverParam param, Interpolator interpolator, boolean normalize) {
        super(param, interpolator);
        this.normalize = normalize;
    }

    /**
     * Initialize the octave cache.
     */
    public void initCache() {
        // The array is sized from p.numOctaves at call time; the get methods loop over the same
        // count. Until this runs the array is null, and any get call with a positive octave count
        // throws NullPointerException.
        this.octaveFunctions = new IFunction[p.numOctaves];
        for (int i = 0; i < p.numOctaves; ++i) {
            // getNoiseFunction is asked once for each index from 0 upward, and its result is kept
            // for every later sample.
            this.octaveFunctions[i] = this.getNoiseFunction(i);
        }
    }

    /**
     * Example with 3 octaves, frequency 1, lacunarity 2 and persistence 0.5. Samples fall at (x,
     * y), (2x, 2y) and (4x, 4y) with weights 1, 0.5 and 0.25, so amplitudeSum is 1.75.
     */
    @Override
    public float get2D(final float x, final float y, int seed) {
        // Initialize the octaver.
        final int numOctaves = p.numOctaves;

        float currentFrequency = p.frequency;
        final float lacunarity = p.lacunarity;
        float currentAmplitude = 1f;

        // Helper variables.
        double result = 0D;
        float amplitudeSum = 0f;
        // The scaled coordinates are multiplied again each octave, so octave i samples at x *
        // frequency * lacunarity^i.
        float sx = x * currentFrequency;
        float sy = y * currentFrequency;

        // Add each octave together.
        for (int i = 0; i < numOctaves; ++i) {
            // The same seed argument is passed unchanged to every octave.
            result += currentAmplitude * this.octaveFunctions[i].get2D(sx, sy, seed);

            amplitudeSum += currentAmplitude;
            currentAmplitude *= p.persistence;
            sx *= lacunarity;
            sy *= lacunarity;
        }

        // With zero octaves both result and amplitudeSum are 0, so normalizing yields NaN.
        if (this.normalize) {
            result /= amplitudeSum;
        }

        return (float) result;
    }

    /**
     * Same weighting and scaling as get2D, extended to a third coordinate.
     */
    @Override
    public float get(final float x, final float y, final float z, final int seed) {
        // Initialize octave parameters.
        final int numOctaves = p.numOctaves;

        float currentFrequency = p.frequency;
        float currentAmplitude = 1f;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        // Helper variables.
        double result = 0D;
        float amplitudeSum = 0f;
        float sx = x * currentFrequency;
        float sy = y * currentFrequency;
        float sz = z * currentFrequency;

        // Add each octave together.
        for (int i = 0; i < numOctaves; ++i) {
            result += currentAmplitude * this.octaveFunctions[i].get(sx, sy, sz, seed);

            amplitudeSum += currentAmplitude;
            currentAmplitude *= persistence;
            sx *= lacunarity;
            sy *= lacunarity;
            sz *= lacunarity;
        }

        if (normalize) {
            result /= amplitudeSum;
        }

        return (float) result;
    }

    /**
     * The caller's array is used twice. Each octave overwrites it with its own gradient, which is
     * added into dx and dy weighted by that octave's amplitude. Only after the loop does it
     * receive the totals, so it needs length 2 or more.
     */
    @Override
    public float getDerivative2D(final float x, final float y, int seed, float[] derivative) {
        // Initialize the octaver.
        final int numOctaves = p.numOctaves;

        float currentFrequency = p.frequency;
        final float lacunarity = p.lacunarity;
        float currentAmplitude = 1f;

        // Helper variables.
        float amplitudeSum = 0f;
        double result = 0D;
        double dx = 0D;
        double dy = 0D;
        float sx = x * currentFrequency;
        float sy = y * currentFrequency;

        // Add each octave together.
        for (int i = 0; i < numOctaves; ++i) {
            // Add ouput of octave.
            result += currentAmplitude * this.octaveFunctions[i].getDerivative2D(sx, sy, seed, derivative);
            amplitudeSum += currentAmplitude;

            // Update derivate.
            dx += currentAmplitude * derivative[0];
            dy += currentAmplitude * derivative[1];

            // Update scale.
            currentAmplitude *= p.persistence;

            sx *= lacunarity;
            sy *= lacunarity;
        }

        // Return total derivate.
        derivative[0] = (float) dx;
        derivative[1] = (float) dy;

        if (this.normalize) {
            result /= amplitudeSum;
            derivative[0] /= amplitudeSum;
            derivative[1] /= amplitudeSum;
        }

        return (float) result;
    }

    /**
     * Same scratch-then-total use of the array as getDerivative2D, with a third component, so it
     * needs length 3 or more.
     */
    @Override
    public float getDerivative(final float x, final float y, final float z, int seed, float[] derivative) {
        // Initialize the octaver.
        final int numOctaves = p.numOctaves;

        float currentFrequency = p.frequency;
        final float lacunarity = p.lacunarity;
        float currentAmplitude = 1f;

        // Helper variables.
        double result = 0D;
        float amplitudeSum = 0f;
        double dx = 0D;
        double dy = 0D;
        double dz = 0D;
        float sx = x * currentFrequency;
        float sy = y * currentFrequency;
        float sz = z * currentFrequency;

        // Add each octave together.
        for (int i = 0; i < numOctaves; ++i) {
            // Add ouput of octave.
            result += currentAmplitude * this.octaveFunctions[i].getDerivative(sx, sy, sz, seed, derivative);
            amplitudeSum += currentAmplitude;

            // Update derivate.
            dx += currentAmplitude * derivative[0];
            dy += currentAmplitude * derivative[1];
            dz += currentAmplitude * derivative[2];

            // Update scale.
            currentAmplitude *= p.persistence;

            sx *= lacunarity;
            sy *= lacunarity;
            sz *= lacunarity;
        }

        // Return total derivate.
        derivative[0] = (float) dx;
        derivative[1] = (float) dy;
        derivative[2] = (float) dz;

        if (this.normalize) {
            result /= amplitudeSum;
            derivative[0] /= amplitudeSum;
            derivative[1] /= amplitudeSum;
            derivative[2] /= amplitudeSum;
        }

        return (float) result;
    }

    public abstract IFunction getNoiseFunction(int i);
}
