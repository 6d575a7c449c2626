/*
 * Produces 2D cellular noise by scanning the 3x3 integer cells around the sample. Each cell draws
 * a point count from a cumulative table and places that many points with an LCG stream seeded from
 * a hash of the cell and seed. The smallest distances are kept in ascending order, the Combiner
 * reduces them to one value, and the result is clamped to [0, 1]. DistanceFunction is also shared
 * with the Voronoi classes; get reads neither z nor stabilizerIndex and applies no frequency.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Hasher;
import com.ixledex.procedural.util.Probability;
import com.ixledex.procedural.util.Randomizer;

import java.util.Arrays;

public class Worley implements IFunction
{

    /**
     * Cumulative probabilities for counts 0 to 8, filled by the static block from
     * Probability.poissonCDF(i, 4) and compared against a uniform draw in get.
     */
    private static final float[] poissonCdfTable = new float[9];

    public final int seed;
    public final DistanceFunction distanceFunction;
    public final Combiner combiner;

    /**
     * Defaults to squared Euclidean distance and the product of the two nearest distances.
     */
    public Worley(int seed) {
        this(seed, DistanceFunction.EUCLIDIAN_SQUARED, CombinerType.D1_MULT_D2);
    }

    public Worley(int seed, DistanceFunction distanceFunction, CombinerType combinerType) {
        this(seed, distanceFunction, new Combiner(combinerType));
    }

    public Worley(int seed, DistanceFunction distanceFunction, Combiner combiner) {
        this.seed = seed;
        this.distanceFunction = distanceFunction;
        this.combiner = combiner;
    }

    @Override
    public float get(float x, float y, float z, int stabilizerIndex) {
        // One slot per distance the combiner needs: slot 0 ends as the nearest distance, slot 1 as
        // the second nearest, and so on.
        float[] features = new float[combiner.getNumDistances()];
        int mSeed = seed;
        DistanceFunction distFunc = distanceFunction;
        Combiner combiner = this.combiner;
        float[] distances = features;

        // Float.MAX_VALUE marks empty slots so any real point displaces them; slots left unfilled
        // keep it, and the final clamp bounds the result.
        Arrays.fill(distances, Float.MAX_VALUE);

        int xi = MathFunc.floor(x);
        int yi = MathFunc.floor(y);

        int xSample, ySample;

        for (int yiOffset = -1; yiOffset < 2; yiOffset++) {
            for (int xiOffset = -1; xiOffset < 2; xiOffset++) {
                xSample = xi + xiOffset;
                ySample = yi + yiOffset;

                // The cell's LCG state comes from hashing its seed-offset coordinates, so the same
                // cell always yields the same points for a seed.
                int s = Randomizer.randomLCG(Hasher.hashFNV(xSample + mSeed, ySample + mSeed));

                // number of feature points in this cell, 9 when the table is exceeded
                int nC = 9;

                float probability = Randomizer.normalizeLCG(s);

                // Picks the first count whose cumulative probability exceeds the draw, e.g. a draw
                // below poissonCdfTable[0] leaves the cell empty.
                for (int i = 0; i < 9; i++) {
                    if (probability < poissonCdfTable[i]) {
                        nC = i;
                        break;
                    }
                }

                int n = nC;
                for (int i = 0; i < n; i++) {
                    // Each point takes two further LCG steps, the first for x and the second for
                    // y, each added to the cell corner.
                    s = Randomizer.randomLCG(s);
                    float pointX = xSample + Randomizer.normalizeLCG(s);
                    s = Randomizer.randomLCG(s);

                    float distance = distFunc.distance(x, y, pointX, ySample + Randomizer.normalizeLCG(s));

                    // Inserting from the end keeps distances ascending and drops the largest: with
                    // [1, 3] and a new 2, slot 1 becomes 2 and 3 falls off, then 2 > 1 stops the
                    // loop, giving [1, 2]; a new 0.5 moves to the front, giving [0.5, 1]. Ties
                    // shift too, since the test is not-greater.
                    int a = distances.length - 1;

                    while (a >= 0 && !(distance > distances[a])) {
                        float holder = distances[a];
                        distances[a] = distance;
                        if (a + 1 < distances.length) {
                            distances[a + 1] = holder;
                        }
                        a--;
                    }

                }
            }
        }

        // Clamping to [0, 1] caps leftover Float.MAX_VALUE entries and negative results from the
        // subtracting combiners.
        return MathFunc.clamp(combiner.combine(features), 0, 1);
    }


    /**
     * Several metrics skip a root, so their scales differ: for an offset of (3, 4), EUCLIDIAN
     * gives 5, EUCLIDIAN_SQUARED 25, MANHATTAN 7 and CHEBYSHEV 4.
     */
    public enum DistanceFunction
    {
        EUCLIDIAN, EUCLIDIAN_SQUARED, MANHATTAN, MANHATTAN_QUADRATIC_3, MANHATTAN_QUADRATIC_4, MANHATTAN_QUADRATIC_5, CHEBYSHEV;

        public final float distance(float ax, float ay, float bx, float by) {
            float x = ax - bx;
            float y = ay - by;
            switch (this) {
                case EUCLIDIAN -> {
                    return MathFunc.sqrt(x * x + y * y);
                }
                case EUCLIDIAN_SQUARED -> {
                    return (x * x + y * y);
                }
                case MANHATTAN -> {
                    return (MathFunc.abs(x) + MathFunc.abs(y));
                }
                // The MANHATTAN_QUADRATIC variants sum the absolute differences raised to 3, 4 or
                // 5 without taking a root.
                case MANHATTAN_QUADRATIC_3 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 3) + MathFunc.pow(MathFunc.abs(y), 3));
                }
                case MANHATTAN_QUADRATIC_4 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 4) + MathFunc.pow(MathFunc.abs(y), 4));
                }
                case MANHATTAN_QUADRATIC_5 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 5) + MathFunc.pow(MathFunc.abs(y), 5));
                }
                case CHEBYSHEV -> {
                    return (MathFunc.max(MathFunc.abs(x), MathFunc.abs(y)));
                }
                // Every constant has a case, so this is reached only if a constant is added
                // without one.
                default -> {
                    throw new IllegalStateException();
                }
            }
        }

        /**
         * Same metrics with a z term added.
         */
        public final float distance(float ax, float ay, float az, float bx, float by, float bz) {
            float x = ax - bx;
            float y = ay - by;
            float z = az - bz;
            switch (this) {
                case EUCLIDIAN -> {
                    return MathFunc.sqrt(x * x + y * y + z * z);
                }
                case EUCLIDIAN_SQUARED -> {
                    return (x * x + y * y + z * z);
                }
                case MANHATTAN -> {
                    return (MathFunc.abs(x) + MathFunc.abs(y) + MathFunc.abs(z));
                }
                case MANHATTAN_QUADRATIC_3 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 3) + MathFunc.pow(MathFunc.abs(y), 3) + MathFunc.pow(MathFunc.abs(z), 3));
                }
                case MANHATTAN_QUADRATIC_4 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 4) + MathFunc.pow(MathFunc.abs(y), 4) + MathFunc.pow(MathFunc.abs(z), 4));
                }
                case MANHATTAN_QUADRATIC_5 -> {
                    return (MathFunc.pow(MathFunc.abs(x), 5) + MathFunc.pow(MathFunc.abs(y), 5) + MathFunc.pow(MathFunc.abs(z), 5));
                }
                case CHEBYSHEV -> {
                    return (MathFunc.max(MathFunc.abs(x), MathFunc.max(MathFunc.abs(y), MathFunc.abs(z))));
                }
                default -> {
                    throw new IllegalStateException();
                }
            }
        }

    }


    public enum CombinerType
    {
        /**
         * D1 is the nearest distance and D2 the second nearest.
         */
        D1, D2, D1_ADD_D2, D1_MINUS_D2, D2_MINUS_D1, D1_MULT_D2
    }


    /**
     * Holds either a fixed CombinerType or a weight array; each constructor sets one and leaves
     * the other null, and type is checked first.
     */
    public static final class Combiner
    {

        public final CombinerType type;
        public final float[] weights;

        public Combiner(CombinerType type) {
            this.type = type;
            this.weights = null;
        }

        public Combiner(float[] weights) {
            this.type = null;
            this.weights = weights;
        }

        /**
         * Tells get how many nearest distances to track: 1 for D1, 2 for the other types, or one
         * per weight.
         */
        public final int getNumDistances() {
            if (type != null) {
                return (type == CombinerType.D1 ? 1 : 2);
            } else {
                return weights.length;
            }
        }

        /**
         * values must hold at least getNumDistances entries in ascending order. With weights the
         * result is a dot product, e.g. weights {1, -1} on [0.2, 0.5] give -0.3, matching
         * D1_MINUS_D2.
         */
        public final float combine(float[] values) {
            if (type != null) {
                switch (type) {
                    case D1 -> {
                        return (values[0]);
                    }
                    case D2 -> {
                        return (values[1]);
                    }
                    case D1_ADD_D2 -> {
                        return (values[0] + values[1]);
                    }
                    case D1_MINUS_D2 -> {
                        return (values[0] - values[1]);
                    }
                    case D2_MINUS_D1 -> {
                        return (values[1] - values[0]);
                    }
                    case D1_MULT_D2 -> {
                        return (values[0] * values[1]);
                    }
                    default -> {
                        throw new IllegalStateException();
                    }

                }
            } else {
                float out = 0;
                for (int i = 0; i < weights.length; i++) {
                    out += values[i] * weights[i];
                }

                return out;
            }
        }

    }

    static {
        // Runs at class load, so the table is filled before any instance samples.
        for (int i = 0; i < 9; i++) {
            poissonCdfTable[i] = Probability.poissonCDF(i, 4);
        }
    }


}
