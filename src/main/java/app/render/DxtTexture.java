/*
 * Block format in which flipping a color part reverses the order of its bytes 4 to 7 and texels
 * are decoded by Dds. With 16-byte blocks, alpha comes from getTileTexelA, which here always gives
 * full alpha and which subclasses may override; other block sizes are always opaque.
 */
package app.render;

import com.ixledex.texture.Dds;

public abstract class DxtTexture extends BlockCompressedTexture {

    public DxtTexture(int width, int height, int numChannels, int numTextures,
                       int numLevels, int blockSize, byte pixels[]) {
        super(width, height, numChannels, numTextures, numLevels, blockSize, pixels);
    }

    @Override
    public final void swapTileRGB(byte[] pixels, int off) {
        off += 4;
        byte a0 = pixels[off];
        byte a1 = pixels[off + 1];
        byte a2 = pixels[off + 2];
        byte a3 = pixels[off + 3];

        pixels[off] = a3;
        pixels[off + 1] = a2;
        pixels[off + 2] = a1;
        pixels[off + 3] = a0;
    }

    @Override
    public final int getColor(byte[] tile, int x, int y) {
        // Callers pass absolute texel coordinates, and the modulo maps them into the 4x4 block.
        x = x % 4;
        y = y % 4;
        
        int alpha;
        int color;

        if (blockSize == 16) {
            alpha = getTileTexelA(tile, 0, x, y);
            color = Dds.getTileTexelRGB(tile, 8, x, y);
        } else {
            color = Dds.getTileTexelRGB(tile, 0, x, y);
            alpha = 0xff000000;
        }

        // Takes the low 24 bits from the color and only the top byte from the alpha value.
        return (color & 0xffffff) | (alpha & 0xff000000);
    }

    public int getTileTexelA(byte[] tile, int start, int i, int j) {
        return 0xff000000;
    }

    @Override
    public final Dds.DdsSwizzling getDdsSwizzling() {
        return Dds.DdsSwizzling.NoSwizzling;
    }
}
