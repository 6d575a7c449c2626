package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.FixedResolutionFunction;
import com.ixledex.procedural.util.Randomizer;

/**
 * Diamond-square algorithm (also known as midpoint displacement) is a method to display vertices of a 2D rectangle
 * into some simple approximation of a fractal surface using this method.
 */
public class MidpointDisplacement extends FixedResolutionFunction {

    /**
     * Seed of the noise.
     */
    public final int seed;

    /**
     * The persistence value modifies the amount of variation in each iteration of the algorithm.
     */
    public final float persistence;

    /**
     * Current state for the {@link Randomizer#randomLCG(int)} method.
     */
    private transient int randomState;

    /**
     * The grid side is nearestPowerOfTwo(size) + 1 in both directions, so halving an edge always
     * lands on integer indices. For example, 64 gives a 65×65 grid.
     */
    public MidpointDisplacement(int seed, float persistence, int size, boolean periodic) {
        super(MathFunc.nearestPowerOfTwo(size) + 1, MathFunc.nearestPowerOfTwo(size) + 1,
                1, 1, periodic, false);
        this.seed = seed;
        this.persistence = persistence;
    }

    @Override
    protected void fillBuffer() {
        // Set initial state for Randomizer methods.
        this.randomState = this.seed;

        float[][] f = this.fa[0][0];

        // Set initial corner values.
        for (int y = 0; y < height; y += height - 1) {
            for (int x = 0; x < width; x += width - 1) {
                this.randomState = Randomizer.randomLCG(this.randomState);
                f[y][x] = Randomizer.normalizeLCG(this.randomState);
            }
        }

        float range = 1.0f;
        // Starts at the full edge length 2^n. A 65-wide grid runs passes with half edges 32, 16,
        // 8, 4, 2, 1.
        int halfEdgeLength = MathFunc.min(width, height) - 1;

        // Iterate until the square length reaches 2
        while (halfEdgeLength > 1) {
            halfEdgeLength /= 2;
            float result;

            // Alternate between diamond and square step for each grid point
            for (int y = 0, sqr = 0; y < height; y += halfEdgeLength, sqr = (sqr == 0) ? 1 : 0) {
                for (int x = 0, dmd = 0; x < width; x += halfEdgeLength, dmd = (dmd == 0) ? 1 : 0) {
                    // Odd row and odd column is a square centre, set to the mean of its four
                    // diagonal corners plus an offset.
                    if (sqr != 0 && dmd != 0) {
                        result = (
                                f[y - halfEdgeLength][x - halfEdgeLength] +
                                        f[y - halfEdgeLength][x + halfEdgeLength] +
                                        f[y + halfEdgeLength][x - halfEdgeLength] +
                                        f[y + halfEdgeLength][x + halfEdgeLength]) * 0.25f + nextOffset(range);

                        min = MathFunc.min(min, result);
                        max = MathFunc.max(max, result);
                        f[y][x] = result;
                    } else if (dmd != 0) {
                        // Even row and odd column is a horizontal edge midpoint, set to the mean
                        // of its left and right neighbours. All neighbours come from earlier
                        // passes, so visit order only decides which random value each point draws.
                        result = (f[y][x - halfEdgeLength] + f[y][x + halfEdgeLength]) * 0.5f + nextOffset(range);

                        min = MathFunc.min(min, result);
                        max = MathFunc.max(max, result);
                        f[y][x] = result;
                    } else if (sqr != 0) {
                        // Odd row and even column is a vertical edge midpoint, set to the mean of
                        // the points above and below.
                        result = (f[y - halfEdgeLength][x] + f[y + halfEdgeLength][x]) * 0.5f + nextOffset(range);

                        min = MathFunc.min(min, result);
                        max = MathFunc.max(max, result);
                        f[y][x] = result;
                    }
                }
            }

            // Each pass scales the offset range by persistence, so 0.5 gives 1, 0.5, 0.25 and
            // finer passes add smaller detail.
            range *= persistence;
        }
    }

    /**
     * Advances the shared LCG state, so calls must happen in a fixed order for repeatable output.
     */
    private float nextOffset(float range) {
        this.randomState = Randomizer.randomLCG(this.randomState);
        // For a normalized value in [0, 1], the offset lies in [-range/2, range/2].
        return Randomizer.normalizeLCG(this.randomState) * range - range / 2f;
    }
}
