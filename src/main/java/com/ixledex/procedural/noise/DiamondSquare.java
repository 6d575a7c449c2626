/*
 * Fills a square grid with diamond-square midpoint displacement. The generator restarts from seed
 * on every fill. Corners get random values; each pass then sets square centres from four corners
 * and edge midpoints from four neighbours, adding a random offset whose range shrinks by
 * persistence per pass. Every computed value widens the inherited min and max.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.util.Randomizer;

/**
 * Diamond-square midpoint displacement on a (2^n + 1) sized grid.
 */
public class DiamondSquare extends FixedResolutionFunction
{
    public final int        seed;
    public final float      persistence;
    private transient int   randomState;

    public DiamondSquare(int seed, float persistence, int resolution, boolean loopX)
    {
        // The +1 lets halving land exactly on grid points: if nearestPowerOfTwo gives 8, the grid
        // is 9x9 and the step runs 8, 4, 2.
        super(MathFunc.nearestPowerOfTwo(resolution)+1, MathFunc.nearestPowerOfTwo(resolution)+1, 1, 1, loopX, false);
        this.seed = seed;
        this.persistence = persistence;
    }

    @Override
    protected void fillBuffer()
    {
        // Resetting the state here makes each fill reproduce the same grid for a given seed.
        randomState = seed;

        float[][] buffer = fa[0][0];

        // A stride of width-1 and height-1 visits only the first and last row and column, which
        // are the four corners.
        for (int j = 0; j < height; j+=height-1)
            for (int i = 0; i < width; i+=width-1)
                buffer[j][i] = Randomizer.normalizeLCG(randomState = Randomizer.randomLCG(randomState));

        float env = 1f;
        int half;
        int step = MathFunc.min(width, height) - 1;

        while (step > 1)
        {
            half = step/2;

            for (int j = 0; j < height - 1; j += step)
                for (int i = 0; i < width - 1; i += step)
                {
                    // Diamond step: the centre of each step-sized square gets the mean of its
                    // corners plus an offset.
                    final float q = (buffer[j][i]+buffer[j][i+step]+buffer[j+step][i]+buffer[j+step][i+step]) * 0.25f + randomOffset(env);
                    min = MathFunc.min(min, q);
                    max = MathFunc.max(max, q);
                    buffer[j+half][i+half] = q;
                }

            for (int j = 0; j < height; j += half)
                for (int i = (j+half) % step; i < width;  i += step)
                {
                    // At a border the missing neighbour wraps to the opposite edge; for example,
                    // i==0 reads column width-1-half instead of -half.
                    final float q = (
                          buffer[j][(i==0 ? width-1 : i)-half] + buffer[j][(i==width-1 ? 0 : i)+half] +
                          buffer[(j==0 ? height-1 : j)-half][i] + buffer[(j==height-1 ? 0 : j)+half][i]
                   ) * 0.25f + randomOffset(env);
                    min = MathFunc.min(min, q);
                    max = MathFunc.max(max, q);
                    buffer[j][i] = q;
                }

            step = half;
            env *= persistence;
        }
    }

    private float randomOffset(float env)
    {
        // Advances the shared randomState, so call order fixes every value, then scales by env and
        // subtracts env/2.
        return Randomizer.normalizeLCG(randomState = Randomizer.randomLCG(randomState)) * env - env/2;
    }
}
