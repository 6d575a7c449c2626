/*
 * Exposes a texture read from a stream as a sampled function, with each channel serving as a layer
 * and byte values mapped to 0..1. The texture and its sizes are loaded lazily by the first call to
 * any accessor and then cached. get maps normalized coordinates onto integer texel indices and
 * delegates to getExplicit.
 */
package com.ixledex.procedural.image;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.procedural.IExplicitFunction;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

public final class Image implements IExplicitFunction {
    public final Stream stream;

    private transient ITexture texture;
    private transient int width;
    private transient int height;
    private transient int depth;
    private transient int numChannels;

    public Image(Stream stream) {
        this.stream = stream;
    }

    private final void load() {
        // A null texture is the only trigger for reading the stream; later calls reuse the cached
        // texture and sizes.
        if (texture == null) {
            texture = TextureIO.get().readTexture(stream);
            width = texture.getWidth();
            height = texture.getHeight();
            depth = texture.getDepth();
            numChannels = texture.getNumChannels();
        }
    }

    @Override
    public final float getExplicit(int x, int y, int z, int layer) {
        load();
        // Layers past the last channel are held to it; with 3 channels, layer 5 reads channel 2.
        int channel = MathFunc.min(layer, numChannels-1);
        // The mask reads the value as an unsigned byte, so a stored -1 becomes 255 and maps to
        // 1.0.
        return (texture.getChannel(0, 0, channel, x, y, z)&0xFF)/255f; // Get channel and mask to make sure unsigned
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        load();
        // Coordinates are scaled by the texture size, then rounded and held to a valid index; with
        // width 256, x=0.5 gives 128, and x=1.0 gives 256, which is held to 255.
        return getExplicit(
                MathFunc.clampRound(x*width, 0, width-1),
                MathFunc.clampRound(y*height, 0, height-1),
                MathFunc.clampRound(z*depth, 0, depth-1),
                layer);
    }

    @Override
    public final int getWidth() {
        load();
        return width;
    }

    @Override
    public final int getHeight() {
        load();
        return height;
    }

    @Override
    public final int getDepth() {
        load();
        return depth;
    }

    @Override
    public final int getLayers() {
        load();
        return numChannels;
    }
}
