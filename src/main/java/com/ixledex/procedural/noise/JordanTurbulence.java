/*
 * Produces 2D and 3D turbulence from one ImprovedPerlin gradient noise whose gradient feeds back
 * into later octaves. Each octave's gradient is scaled by its own noise value and added into two
 * vectors. The warp vector shifts where the next octave is sampled. The damp vector shrinks the
 * next octave's weight. The first octave is sampled apart at the unscaled point, then the loop
 * adds numOctaves more octaves weighted by persistence and damping. The public warp and damp
 * fields are read on every call, so changing them changes later results.
 */
package com.ixledex.procedural.noise;

/**
 * Jordan turbulence.
 */
public final class JordanTurbulence extends AbstractOctaver {

    /**
     * warp0 applied to the initial gradient
     */
    public float warp0 = 0.4f;

    /**
     * warp applied to the subsequent gradients
     */
    public float warp = 0.35f;

    /**
     * damp0 applied to the initial gradient
     */
    public float damp0 = 1f;

    /**
     * damp applied to the subsequent gradients
     */
    public float damp = 0.8f;

    /**
     * dampScale controls how much damping occurs, 1 is the default, 0 gives no additional damping.
     */
    public float dampScale = 1f;

    /**
     * Base gradient noise to be used.
     */
    private final transient ImprovedPerlin gradientNoise;

    public JordanTurbulence(OctaverParam param) {
        super(param, DEFAULT_INTERPOLATOR);
        // The interpolator field is read after the super call, so this noise uses whatever the
        // superclass stored there.
        gradientNoise = new ImprovedPerlin(interpolator);
    }

    /**
     * The seed argument is not read; p.seed is added to every sample coordinate, so all calls on
     * this instance share one offset.
     */
    @Override
    public final float get2D(final float x, final float y, int seed) {
        // Initialize the octaver.
        final float baseSeed = p.seed;

        final int numOctaves = p.numOctaves;
        float currentFrequency = p.frequency;

        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;
        // The loop's first octave starts at weight persistence, because the octave sampled before
        // the loop is added with a weight of 1.
        float amplitude = persistence;

        // Helper variables.
        float[] derivative = new float[2];
        double result = 0D;
        float derivativeScale = 0f;
        float warpX, warpY, dampX, dampY;

        // First octave result get calculated split because of derivative damping
        double nval = gradientNoise.noise2D(x + baseSeed, y + baseSeed, derivative);
        // Multiplying the gradient by nval gives half the gradient of nval squared, which is the
        // value added to result below.
        derivative[0] = (float) (derivative[0] * nval);
        derivative[1] = (float) (derivative[1] * nval);
        nval = nval * nval;
        result += nval;
        // The pre-loop octave starts warp and damp with warp0 and damp0; loop octaves add to them
        // with warp and damp.
        warpX = derivative[0] * warp0;
        warpY = derivative[1] * warp0;
        dampX = derivative[0] * damp0;
        dampY = derivative[1] * damp0;

        float dampAmplitude = 1f;

        // Following octaves result get summed together
        for (int i = 0; i < numOctaves; ++i) {
            // Sample noise.
            nval = gradientNoise.noise2D(x * currentFrequency + warpX + baseSeed, y * currentFrequency + warpY + baseSeed,
                    derivative);

            // Update derivative with noise result.
            derivative[0] = (float) (derivative[0] * nval);
            derivative[1] = (float) (derivative[1] * nval);
            nval = nval * nval;
            result += amplitude * nval;
            // derivativeScale sums only the loop weights, so the pre-loop octave's weight of 1 is
            // not part of the final divisor.
            derivativeScale += amplitude;

            warpX += derivative[0] * warp;
            warpY += derivative[1] * warp;
            dampX += derivative[0] * damp;
            dampY += derivative[1] * damp;

            currentFrequency *= lacunarity;
            dampAmplitude *= persistence;
            // With dampScale 1, a zero damp vector gives dampTerm 1 - 1/1 = 0, so the next octave
            // is silenced. A squared length of 1 gives 1 - 1/2 = 0.5, so with dampAmplitude 0.5
            // the weight is 0.25. Large lengths push the term toward 1, and dampScale 0 leaves it
            // at 1.
            float dampTerm = (1f - dampScale / (1f + dampX * dampX + dampY * dampY));
            amplitude = dampAmplitude * dampTerm;
        }

        // With numOctaves 0 the loop never runs and derivativeScale stays 0, so the division gives
        // infinity or NaN; at least one octave is needed.
        return (float) (result / derivativeScale);
    }

    /**
     * Same scheme as get2D with a third axis, and dampZ squared is added to the damping length.
     */
    @Override
    public final float get(final float x, final float y, float z, int seed) {
        // Initialize the octaver.
        final float baseSeed = p.seed;

        final int numOctaves = p.numOctaves;
        float currentFrequency = p.frequency;

        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;
        float amplitude = persistence;

        // Helper variables.
        float[] derivative = new float[3];
        double result = 0D;
        float derivativeScale = 0f;
        float warpX, warpY, warpZ, dampX, dampY, dampZ;

        // First octave result get calculated split because of derivative damping
        double nval = gradientNoise.noise3D(x + baseSeed, y + baseSeed, z + baseSeed, derivative);
        derivative[0] = (float) (derivative[0] * nval);
        derivative[1] = (float) (derivative[1] * nval);
        derivative[2] = (float) (derivative[2] * nval);
        nval = nval * nval;
        result += nval;
        warpX = derivative[0] * warp0;
        warpY = derivative[1] * warp0;
        warpZ = derivative[2] * warp0;
        dampX = derivative[0] * damp0;
        dampY = derivative[1] * damp0;
        dampZ = derivative[2] * damp0;

        float dampAmplitude = 1f;

        // Following octaves result get summed together
        for (int i = 0; i < numOctaves; ++i) {
            // Sample noise.
            nval = gradientNoise.noise3D(x * currentFrequency + warpX + baseSeed,
                    y * currentFrequency + warpY + baseSeed, z * currentFrequency + warpZ + baseSeed, derivative);

            // Update derivative with noise result.
            derivative[0] = (float) (derivative[0] * nval);
            derivative[1] = (float) (derivative[1] * nval);
            derivative[2] = (float) (derivative[2] * nval);
            nval = nval * nval;
            result += amplitude * nval;
            derivativeScale += amplitude;

            warpX += derivative[0] * warp;
            warpY += derivative[1] * warp;
            warpZ += derivative[2] * warp;
            dampX += derivative[0] * damp;
            dampY += derivative[1] * damp;
            dampZ += derivative[2] * damp;

            currentFrequency *= lacunarity;
            dampAmplitude *= persistence;
            float dampTerm = (1f - dampScale / (1f + dampX * dampX + dampY * dampY + dampZ * dampZ));
            amplitude = dampAmplitude * dampTerm;
        }

        return (float) (result / derivativeScale);
    }

    /**
     * Writes zeros into the first two slots rather than a computed gradient and returns the get2D
     * value; the array needs length 2 or more.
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
