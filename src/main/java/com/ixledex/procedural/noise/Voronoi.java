/*
 * Produces cellular noise by scaling the input by frequency and placing one jittered feature point
 * in each integer cell of a five-cell-wide neighbourhood around the sample. It keeps the point
 * nearest under the chosen Worley.DistanceFunction, and VoronoiType turns that distance and point
 * into the returned value. Jitter comes from Randomizer.valueNoise keyed by cell and seed, so a
 * given seed always yields the same field. The 3D and 2D paths are independent, and neither reads
 * stabilizerIndex.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Randomizer;

public class Voronoi implements IFunction
{

    /**
     * The x, y and z jitter of a cell use seed, seed + 1 and seed + 2, so the three offsets of one
     * cell differ.
     */
    public final int seed;
    public final float frequency;
    public final Worley.DistanceFunction distanceFunction;
    public final VoronoiType type;

    /**
     * Defaults to Euclidean distance and RANDOM output.
     */
    public Voronoi(int seed, float frequency) {
        this(seed, frequency, Worley.DistanceFunction.EUCLIDIAN, VoronoiType.RANDOM);
    }

    public Voronoi(int seed, float frequency, Worley.DistanceFunction distanceFunction, VoronoiType type) {
        this.seed = seed;
        this.frequency = frequency;
        this.distanceFunction = distanceFunction;
        this.type = type;
    }


    @Override
    public float get(float x, float y, float z, int stabilizerIndex) {
        x *= frequency;
        y *= frequency;
        z *= frequency;
        // Integer cell of the scaled coordinate: (int) truncates toward zero, so negatives step
        // down one, e.g. -1.5 truncates to -1 and becomes -2, while 2.7 becomes 2.
        int nudX = (x > 0 ? (int) x : (int) x - 1);
        int nudY = (y > 0 ? (int) y : (int) y - 1);
        int nudZ = (z > 0 ? (int) z : (int) z - 1);

        float farthestX = 0;
        float farthestY = 0;
        float farthestZ = 0;

        // Starting at Float.MAX_VALUE lets the first candidate always replace it, so the nearest
        // of the 125 scanned points wins.
        float distance = Float.MAX_VALUE;
        for (int currentFloorZ = nudZ - 2; currentFloorZ <= nudZ + 2; currentFloorZ++) {
            for (int currentFloorY = nudY - 2; currentFloorY <= nudY + 2; currentFloorY++) {
                for (int currentFloorX = nudX - 2; currentFloorX <= nudX + 2; currentFloorX++) {

                    // Feature point of this cell is its corner plus a deterministic jitter per
                    // axis.
                    float valueX = currentFloorX + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed);
                    float valueY = currentFloorY + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed + 1);
                    float valueZ = currentFloorZ + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed + 2);

                    float newDistance = distanceFunction.distance(valueX, valueY, valueZ, x, y, z);

                    // Strict less-than keeps the first point found on ties, in z, then y, then x
                    // scan order.
                    if (newDistance < distance) {
                        distance = newDistance;
                        farthestX = valueX;
                        farthestY = valueY;
                        farthestZ = valueZ;
                    }
                }
            }
        }
        // Despite their names, the farthest values hold the nearest feature point, which RANDOM
        // hashes.
        return type.computeValue(distance, farthestX, farthestY, farthestZ);
    }

    @Override
    public float get2D(float x, float y, int stabilizerIndex) {
        x *= frequency;
        y *= frequency;
        int nudX = (x > 0 ? (int) x : (int) x - 1);
        int nudY = (y > 0 ? (int) y : (int) y - 1);

        float farthestX = 0;
        float farthestY = 0;

        float distance = Float.MAX_VALUE;
        for (int currentFloorY = nudY - 2; currentFloorY <= nudY + 2; currentFloorY++) {
            for (int currentFloorX = nudX - 2; currentFloorX <= nudX + 2; currentFloorX++) {

                // In 2D the hash takes z as 0, so the jitter depends only on the cell's x, y and
                // the seed.
                float valueX = currentFloorX + Randomizer.valueNoise(currentFloorX, currentFloorY, 0, seed);
                float valueY = currentFloorY + Randomizer.valueNoise(currentFloorX, currentFloorY, 0, seed + 1);

                float newDistance = distanceFunction.distance(valueX, valueY, x, y);

                if (newDistance < distance) {
                    distance = newDistance;
                    farthestX = valueX;
                    farthestY = valueY;
                }
            }
        }
        return type.computeValue(distance, farthestX, farthestY, 0);
    }

    public enum VoronoiType
    {
        RANDOM, DISTANCE, DISTANCE_INV, DISTANCE_SQRT, DISTANCE_SQRT_INV;

        /**
         * RANDOM hashes the floored nearest point with seed 0, so every sample sharing a nearest
         * point gets the same value; the DISTANCE variants use only the distance, e.g. 0.25 gives
         * 0.25, 0.75, 0.5 and 0.5 for DISTANCE, DISTANCE_INV, DISTANCE_SQRT and DISTANCE_SQRT_INV.
         */
        final float computeValue(float distance, float farthestX, float farthestY, float farthestZ) {
            switch (this) {
                case RANDOM -> {
                    return (Randomizer.valueNoise(MathFunc.floor(farthestX), MathFunc.floor(farthestY), MathFunc.floor(farthestZ), 0));
                }
                case DISTANCE -> {
                    return distance;
                }
                case DISTANCE_INV -> {
                    return 1 - distance;
                }
                case DISTANCE_SQRT -> {
                    return MathFunc.sqrt(distance);
                }
                case DISTANCE_SQRT_INV -> {
                    return 1 - MathFunc.sqrt(distance);
                }
                // Every constant has a case, so this is reached only if a constant is added
                // without one.
                default -> {
                    throw new IllegalStateException();
                }
            }
        }

    }

}
