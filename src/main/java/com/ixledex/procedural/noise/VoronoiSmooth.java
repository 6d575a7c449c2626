/*
 * Produces smoothed 2D cellular distance by blending the distances to all jittered cell points
 * nearby into a smooth minimum instead of taking the minimum outright. The blend is either
 * exponential with a log, or a high inverse power with a root. The result passes through
 * Voronoi.VoronoiType, and z and stabilizerIndex are ignored.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Randomizer;

public class VoronoiSmooth implements IFunction
{

    public final int seed;
    public final float frequency;
    /**
     * When true the scan widens from 3x3 to 5x5 cells.
     */
    public final boolean highSampling;
    /**
     * At 4 or more the exponential blend is used, with larger values sharpening the minimum; below
     * 4, including the default 0, the inverse-power blend is used.
     */
    public final int exponentialSmoothFallOff;
    public final Voronoi.VoronoiType type;


    public VoronoiSmooth(int seed, float frequency) {
        this(seed, frequency, Voronoi.VoronoiType.DISTANCE, false, 0);
    }

    public VoronoiSmooth(int seed, float frequency, Voronoi.VoronoiType type, boolean highSampling, int exponentialSmoothFallOff) {
        this.seed = seed;
        this.frequency = frequency;
        this.highSampling = highSampling;
        this.exponentialSmoothFallOff = exponentialSmoothFallOff;
        this.type = type;
    }

    @Override
    public float get(float x, float y, float z, int stabilizerIndex) {
        return get2D(x, y, stabilizerIndex);
    }

    @Override
    public float get2D(float x, float y, int stabilizerIndex) {
        x *= frequency;
        y *= frequency;
        int nudX = (x > 0 ? (int) x : (int) x - 1);
        int nudY = (y > 0 ? (int) y : (int) y - 1);

        boolean ef = exponentialSmoothFallOff >= 4;
        int r = (highSampling ? 2 : 1);

        float distance = 0;
        for (int currentFloorY = nudY - r; currentFloorY <= nudY + r; currentFloorY++) {
            for (int currentFloorX = nudX - r; currentFloorX <= nudX + r; currentFloorX++) {

                float valueX = currentFloorX + Randomizer.valueNoise(currentFloorX, currentFloorY, 0, seed);
                float valueY = currentFloorY + Randomizer.valueNoise(currentFloorX, currentFloorY, 0, seed + 1);


                if (ef) {
                    distance += MathFunc.exp(-exponentialSmoothFallOff * Worley.DistanceFunction.EUCLIDIAN.distance(valueX, valueY, x, y));
                } else {
                    // Adds (d squared)^-8, i.e. d^-16, so nearer points dominate the sum.
                    distance += 1 / MathFunc.pow(Worley.DistanceFunction.EUCLIDIAN_SQUARED.distance(valueX, valueY, x, y), 8);
                }
            }
        }
        // Both branches invert their sum, so a lone point at distance d returns d: exp(-k d) gives
        // -log / k = d, and d^-16 raised to 1/16 (0.0625) after inversion gives d.
        float f = (ef ? -MathFunc.log(distance) / exponentialSmoothFallOff : MathFunc.pow(1 / distance, 0.0625f));
        // RANDOM here hashes the scaled sample position, not a feature point.
        return type.computeValue(f, x, y, 0);
    }
}
