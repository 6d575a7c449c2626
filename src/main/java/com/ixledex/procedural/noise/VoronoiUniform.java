/*
 * Cellular noise whose 2D path measures distance to a fixed set of n points built once in the
 * constructor, while its 3D path repeats Voronoi's jittered-cell search. The points space x evenly
 * as i / n and take y from Randomizer.randomVDC(i), so they depend on n and not on seed. Both
 * paths pass the nearest distance and point to Voronoi.VoronoiType.
 */
package com.ixledex.procedural.noise;

import com.ixledex.math.Vec2;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.util.Randomizer;

public class VoronoiUniform implements IFunction
{

    public final int seed;
    public final float frequency;
    public final Worley.DistanceFunction distanceFunction;
    public final Voronoi.VoronoiType type;

    /**
     * transient keeps the point set out of Java serialization; only the constructor fills it.
     */
    private final transient Vec2[] points;


    public VoronoiUniform(int seed, float frequency, int n) {
        this(seed, frequency, n, Worley.DistanceFunction.EUCLIDIAN, Voronoi.VoronoiType.RANDOM);
    }

    public VoronoiUniform(int seed, float frequency, int n, Worley.DistanceFunction distanceFunction, Voronoi.VoronoiType type) {
        this.seed = seed;
        this.frequency = frequency;
        this.distanceFunction = distanceFunction;
        this.type = type;

        this.points = new Vec2[n];
        for (int i = 0; i < points.length; i++) {
            // For n = 4, x takes 0, 0.25, 0.5 and 0.75.
            points[i] = new Vec2((float) i / points.length, Randomizer.randomVDC(i));
        }
    }

    @Override
    public float get(float x, float y, float z, int stabilizerIndex) {
        x *= frequency;
        y *= frequency;
        z *= frequency;
        // Same cell rounding as Voronoi: -1.5 maps to -2 and 2.7 to 2.
        int nudX = (x > 0 ? (int) x : (int) x - 1);
        int nudY = (y > 0 ? (int) y : (int) y - 1);
        int nudZ = (z > 0 ? (int) z : (int) z - 1);

        float farthestX = 0;
        float farthestY = 0;
        float farthestZ = 0;

        // The 3D search checks 125 jittered cell points exactly as Voronoi.get does and never
        // reads points.
        float distance = Float.MAX_VALUE;
        for (int currentFloorZ = nudZ - 2; currentFloorZ <= nudZ + 2; currentFloorZ++) {
            for (int currentFloorY = nudY - 2; currentFloorY <= nudY + 2; currentFloorY++) {
                for (int currentFloorX = nudX - 2; currentFloorX <= nudX + 2; currentFloorX++) {

                    float valueX = currentFloorX + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed);
                    float valueY = currentFloorY + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed + 1);
                    float valueZ = currentFloorZ + Randomizer.valueNoise(currentFloorX, currentFloorY, currentFloorZ, seed + 2);

                    float newDistance = distanceFunction.distance(valueX, valueY, valueZ, x, y, z);

                    if (newDistance < distance) {
                        distance = newDistance;
                        farthestX = valueX;
                        farthestY = valueY;
                        farthestZ = valueZ;
                    }
                }
            }
        }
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

        // With n = 0 there is no candidate, so Float.MAX_VALUE and the origin reach computeValue.
        float distance = Float.MAX_VALUE;
        for (int currentFloorY = nudY - 2; currentFloorY <= nudY + 2; currentFloorY++) {
            for (int currentFloorX = nudX - 2; currentFloorX <= nudX + 2; currentFloorX++) {
                for (Vec2 vecA: points) {
                    // Both the stored point and the sample are scaled by frequency, so the
                    // distance is measured in scaled space, where the point set spans frequency
                    // units.
                    float newDistance = distanceFunction.distance(vecA.x * frequency, vecA.y * frequency, x, y);

                    if (newDistance < distance) {
                        distance = newDistance;
                        // These hold the nearest point, which RANDOM hashes.
                        farthestX = vecA.x * frequency;
                        farthestY = vecA.y * frequency;
                    }
                }
            }
        }
        return type.computeValue(distance, farthestX, farthestY, 0);
    }


}
