package com.ixledex.procedural.noise;

/**
 * Immutable settings shared by octave noise. The with methods return a changed copy and leave this
 * one unchanged.
 */
public class OctaverParam {

    /**
     * Default seed for the noise.
     */
    protected static final float DEFAULT_SEED = 0f;

    /**
     * Default initial frequency of the noise.
     */
    protected static final float DEFAULT_FREQUENCY = 1f;

    /**
     * Default amplitude factor applied at each octave.
     */
    protected static final float DEFAULT_PERSISTENCE = 0.5f;

    /**
     * Default frequency factor applied at each octave.
     */
    protected static final int DEFAULT_LACUNARITY = 2;

    /**
     * Number of octaves.
     */
    public final int numOctaves;

    /**
     * Seed of the noise.
     */
    public final float seed;

    /**
     * Initial frequency of the noise.
     */
    public final float frequency;

    /**
     * Amplitude factor applied at each octave.
     */
    public final float persistence;

    /**
     * How much detail is added or removed at each octave.
     */
    public final float lacunarity;

    /**
     * Uses seed 0, frequency 1, persistence 0.5 and lacunarity 2.
     */
    public OctaverParam(int numOctaves) {
        this(numOctaves, DEFAULT_SEED);
    }

    public OctaverParam(int numOctaves, float seed) {
        // The int DEFAULT_LACUNARITY widens to 2.0f here.
        this(numOctaves, seed, DEFAULT_FREQUENCY, DEFAULT_PERSISTENCE, DEFAULT_LACUNARITY);
    }

    public OctaverParam(int numOctaves, float seed, float frequency) {
        this(numOctaves, seed, frequency, DEFAULT_PERSISTENCE, DEFAULT_LACUNARITY);
    }

    /**
     * Values are stored unchecked. numOctaves sizes Octaver's function array, so a negative count
     * throws NegativeArraySizeException in initCache.
     */
    public OctaverParam(int numOctaves, float seed, float frequency, float persistence, float lacunarity) {
        this.numOctaves = numOctaves;
        this.seed = seed;
        this.frequency = frequency;
        this.persistence = persistence;
        this.lacunarity = lacunarity;
    }

    public OctaverParam withOctaves(int numOctaves) {
        return new OctaverParam(numOctaves, seed, frequency, persistence, lacunarity);
    }

    public OctaverParam withSeed(float seed) {
        return new OctaverParam(numOctaves, seed, frequency, persistence, lacunarity);
    }

    public OctaverParam withFrequency(float frequency) {
        return new OctaverParam(numOctaves, seed, frequency, persistence, lacunarity);
    }

    public OctaverParam withPersistence(float persistence) {
        return new OctaverParam(numOctaves, seed, frequency, persistence, lacunarity);
    }

    public OctaverParam withLacunarity(float lacunarity) {
        return new OctaverParam(numOctaves, seed, frequency, persistence, lacunarity);
    }
}
