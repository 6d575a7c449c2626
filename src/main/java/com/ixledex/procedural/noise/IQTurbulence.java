/*
 * Computes fractal Perlin noise in 2D and 3D. Each octave's contribution is divided by one plus
 * the squared length of the running sum of noise gradients, so regions with steep accumulated
 * slope are flattened. Frequency starts at p.frequency and grows by lacunarity, amplitude starts
 * at 1 and shrinks by persistence, and the seed is added to every coordinate. The derivative
 * methods report zero gradients alongside the plain value.
 */
package com.ixledex.procedural.noise;

import com.ixledex.procedural.IFunction;

/**
 * Turbulence whose octaves are damped by the accumulated noise derivatives.
 */
public final class IQTurbulence extends AbstractOctaver
{
    private final transient ImprovedPerlin perlin;

    public IQTurbulence(OctaverParam p)
    {
        super(p, DEFAULT_INTERPOLATOR);
        // Only one constructor exists, so the Perlin source always uses DEFAULT_INTERPOLATOR.
        this.perlin = new ImprovedPerlin(interpolator);
    }

    @Override
    public final float get2D(float x, float y, int index)
    {
        final float s = p.seed;
        final int N = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;
        double sum = 0, dx = 0, dy = 0;
        float amplitude = DEFAULT_AMPLITUDE;
        float maxValue = 0f;

        float px = x * frequency;
        float py = y * frequency;
        float[] derivatives = new float[2];

        for (int i = 0; i < N; ++i)
        {
            // The call overwrites derivatives with this octave's gradient, which is why they are
            // added into dx and dy before the next octave.
            final float v = (float) perlin.noise2DDerivatives(px + s, py + s, derivatives, IFunction.N);
            dx += derivatives[0];
            dy += derivatives[1];

            // Example: if the summed gradient is (1,1), this octave's weighted value is divided by
            // 3.
            sum += amplitude * v / (1 + dx*dx + dy*dy);
            maxValue += amplitude;
            amplitude *= persistence;
            px *= lacunarity;
            py *= lacunarity;
        }

        // Dividing by the amplitude total normalises the sum; 3 octaves at persistence 0.5 divide
        // by 1.75. With zero octaves this is 0/0, which gives NaN.
        return 0.5f + (float) (sum/maxValue);
    }

    @Override
    public final float get(float x, float y, float z, int index)
    {
        final float s = p.seed;
        final int N = p.numOctaves;
        final float frequency = p.frequency;
        final float lacunarity = p.lacunarity;
        final float persistence = p.persistence;
        double sum = 0, dx = 0, dy = 0, dz = 0;
        float amplitude = DEFAULT_AMPLITUDE;
        float maxValue = 0f;

        float px = x * frequency;
        float py = y * frequency;
        float pz = z * frequency;
        float[] derivatives = new float[3];

        for(int i = 0; i < N; ++i)
        {
            // Same as the 2D loop, with a third gradient component in the damping term.
            final float v = (float) perlin.noise3DDerivatives(px + s, py + s, pz + s, derivatives, IFunction.N);
            dx += derivatives[0];
            dy += derivatives[1];
            dz += derivatives[2];

            sum += amplitude * v / (1 + dx*dx + dy*dy + dz*dz);
            maxValue += amplitude;
            amplitude *= persistence;
            px *= lacunarity;
            py *= lacunarity;
            pz *= lacunarity;
        }

        return 0.5f + (float) (sum/maxValue);
    }

    @Override
    public final float getDerivative2D(float x, float y, int index, float[] derivatives)
    {
        // No gradient is computed here; callers get zeros together with the value from get2D.
        derivatives[0] = derivatives[1] = 0;
        return get2D(x, y, index);
    }

    @Override
    public final float getDerivative(float x, float y, float z, int index, float[] derivatives)
    {
        // As in 2D, all three gradient slots are zeroed and only the value is computed.
        derivatives[0] = derivatives[1] = derivatives[2] = 0;
        return get(x, y, z, index);
    }
}
