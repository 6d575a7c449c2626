/*
 * Builds ridged, self-warping turbulence from one ImprovedPerlin noise. Each octave adds its
 * amplitude times one minus the absolute noise value. The noise gradient, times that noise value
 * and the amplitude, is added into a warp offset that moves the next octave's sample point.
 * Amplitudes fall geometrically by persistence alone. The weighted sum is divided by the total
 * weight, and the derivative methods zero the gradient and return the plain value.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFuncDouble;

/**
 * Turbulence using the Swiss function.
 */
public final class SwissTurbulenceVariant extends AbstractOctaver {

    /**
     * Weight of the erosion process.
     */
    public float warp = 0.15f;

    /**
     * Base gradient noise to be used.
     */
    private final transient ImprovedPerlin gradientNoise;

    public SwissTurbulenceVariant(OctaverParam param) {
        super(param, DEFAULT_INTERPOLATOR);
        gradientNoise = new ImprovedPerlin(interpolator);
    }

    /**
     * The seed argument is not read; p.seed offsets every sample coordinate.
     */
    @Override
    public final float get2D(final float x, final float y, int seed) {
        // Initialize octave parameters.
        final float baseSeed = p.seed;

        final int numOctaves = p.numOctaves;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double result = 0D;
        float currentFrequency = p.frequency;
        // The loop tests i <= numOctaves, so numOctaves + 1 octaves run. With persistence 0.5 and
        // numOctaves 2 the weights are 1, 0.5 and 0.25, so amplitudeSum is 1.75.
        float currentAmplitude = 1f;

        // Helper variables.
        double warpX = 0;
        double warpY = 0;
        float amplitudeSum = 0f;
        float[] derivative = new float[2];

        // Loop and sum each octave together.
        for (int i = 0; i <= numOctaves; ++i) {
            // Sample noise.
            double nval = gradientNoise.noise2D(
                    (x + warp * warpX) * currentFrequency + baseSeed,
                    (y + warp * warpY) * currentFrequency + baseSeed,
                    derivative);

            // 1 - |nval| is largest where the noise crosses zero, forming ridges.
            result += currentAmplitude * (1D - MathFuncDouble.abs(nval));
            amplitudeSum += currentAmplitude;

            // Update derivative with noise result.
            warpX += currentAmplitude * derivative[0] * nval;
            warpY += currentAmplitude * derivative[1] * nval;

            // Inflate frequency and persist amplitude.
            currentFrequency *= lacunarity;
            currentAmplitude *= persistence;
        }

        return (float) (result / amplitudeSum);
    }


    /**
     * Same scheme as get2D with a third axis warped by warpZ.
     */
    @Override
    public final float get(final float x, final float y, final float z, int seed) {
        // Initialize octave parameters.
        final float baseSeed = p.seed;

        final int numOctaves = p.numOctaves;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;

        double result = 0D;
        float currentFrequency = p.frequency;
        float currentAmplitude = 1f;

        // Helper variables.
        double warpX = 0D;
        double warpY = 0D;
        double warpZ = 0D;
        float amplitudeSum = 0f;
        float[] derivative = new float[3];

        // Loop and sum each octave together.
        for (int i = 0; i <= numOctaves; ++i) {
            // Sample noise.
            double nval = gradientNoise.noise3D(
                    (x + warp * warpX) * currentFrequency + baseSeed,
                    (y + warp * warpY) * currentFrequency + baseSeed,
                    (z + warp * warpZ) * currentFrequency + baseSeed,
                    derivative);

            result += currentAmplitude * (1D - MathFuncDouble.abs(nval));
            amplitudeSum += currentAmplitude;

            // Update derivative with noise result.
            warpX += currentAmplitude * derivative[0] * nval;
            warpY += currentAmplitude * derivative[1] * nval;
            warpZ += currentAmplitude * derivative[2] * nval;

            // Inflate frequency and persist amplitude.
            currentFrequency *= lacunarity;
            currentAmplitude *= persistence;
        }

        return (float) (result / amplitudeSum);
    }


    /**
     * Zeros the first two slots and returns the get2D value; the array needs length 2 or more.
     */
    @Override
    public final float getDerivative2D(float x, float y, int seed, float[] derivative) {
        derivative[0] = 0f;
        derivative[1] = 0f;
        return get2D(x, y, seed);
    }


    /**
     * Zeros three slots and returns the get value, so the array needs length 3 or more.
     */
    @Override
    public final float getDerivative(float x, float y, float z, int seed, float[] derivative) {
        derivative[0] = 0f;
        derivative[1] = 0f;
        derivative[2] = 0f;
        return get(x, y, z, seed);
    }
}
