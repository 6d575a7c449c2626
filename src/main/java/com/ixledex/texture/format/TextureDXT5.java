/*
 * Wraps DXT5 block data and repacks each color the base class decodes according to a swizzling
 * that is checked once in the constructor and never changes. For the two normal-map swizzles it
 * also rebuilds a third channel. It reorders the alpha index nibbles of one block in place, and
 * reports its OpenGL internal format and DDS format.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import app.render.DxtTexture;

public final class TextureDXT5 extends DxtTexture {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    protected final Dds.DdsSwizzling swizzling;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public TextureDXT5(int w, int h, int textures, int levels, byte[] b, Dds.DdsSwizzling swizzling)
    {
        // Construction fails before the field is set if TextureUtils rejects the swizzling for
        // DXT5; the 16 matches the byte size of one DXT5 block.
        super(w, h, 4, textures, levels, 16, b);

        if (!TextureUtils.isValidSwizzling(Dds.DdsFormat.DXT5, swizzling))
        {
            throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
        }
        this.swizzling = swizzling;
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @Override
    public final TextureDXT5 clone()
    {
        // The pixel array is copied so the clone never shares this buffer; the channel modes are
        // copied afterwards because the constructor does not take them.
        byte[] bytes2 = new byte[pixels.length];
        System.arraycopy(pixels, 0, bytes2, 0, pixels.length);

        TextureDXT5 clone = new TextureDXT5(width, height, numTextures, numLevels, bytes2, swizzling);
        clone.rgbChannelMode = rgbChannelMode;
        clone.alphaChannelMode = alphaChannelMode;
        return clone;
    }

    @Override
    public final int getTileTexelA(byte[] pixels2, int tile, int i, int j) {
        return Dds.getTileTexelA_DXT5(pixels2, tile, i, j);
    }

    @Override
    public final void swapTileA(byte[] pixels2, int tile) {
        // Skips the first two bytes of the block, reads the next six as twelve 4-bit values named
        // by row and position, and writes them back in a new order; for example, the first byte
        // gets row2_2 in its low nibble and row2_1 in its high nibble.
        tile += 2;
        int row0_0 = pixels2[tile] & 0x0F;
        int row0_2 = (pixels2[tile] & 0xF0) >> 4;
        int row0_1 = pixels2[tile + 1] & 0x0F;
        int row0_3 = (pixels2[tile + 1] & 0xF0) >> 4;
        int row1_0 = pixels2[tile + 2] & 0x0F;
        int row1_2 = (pixels2[tile + 2] & 0xF0) >> 4;
        int row1_1 = pixels2[tile + 3] & 0x0F;
        int row1_3 = (pixels2[tile + 3] & 0xF0) >> 4;
        int row2_0 = pixels2[tile + 4] & 0x0F;
        int row2_2 = (pixels2[tile + 4] & 0xF0) >> 4;
        int row2_1 = pixels2[tile + 5] & 0x0F;
        int row2_3 = (pixels2[tile + 5] & 0xF0) >> 4;

        pixels2[tile] = (byte) ((row2_2) | (row2_1 << 4));
        pixels2[tile + 1] = (byte) ((row2_3) | (row1_1 << 4));
        pixels2[tile + 2] = (byte) ((row1_3) | (row2_0 << 4));
        pixels2[tile + 3] = (byte) ((row0_3) | (row1_0 << 4));
        pixels2[tile + 4] = (byte) ((row1_2) | (row0_0 << 4));
        pixels2[tile + 5] = (byte) ((row0_2) | (row0_1 << 4));
    }

    @Override
    public final int getColor(int mip, int level, int face, int x, int y) {
        int color = super.getColor(mip, level, face, x, y);

        // Should not repack channels?
        if (swizzling == Dds.DdsSwizzling.NoSwizzling)
        {
            return color;
        }

        // Colors come back with red in the low byte and alpha in the top byte, the same layout
        // packArgb rebuilds.
        int r = color & 0x000000FF;
        int g = (color >>> 8) & 0x000000FF;
        int b = (color >>> 16) & 0x000000FF;
        int a = (color & 0xFF000000) >>> 24;

        switch (swizzling)
        {
            case xGxR:
            case A2D5: // Fix compressed normal map
                // Alpha and green feed genZ as the two stored components, its result becomes blue,
                // and the returned color is opaque.
                int z = genZ(a, g);
                color = packArgb(a, g, z);
                break;
            case RGxB:
                color = packArgb(r, g, a);
                break;
            case RBxG:
                color = packArgb(r, a, g);
                break;
            case RxBG:
                color = packArgb(r, a, b);
                break;
            case xRBG:
                color = packArgb(g, a, b);
                break;
            case xGBR:
                color = packArgb(a, g, b);
                break;
            default:
                break;
        }

        return color;
    }

    public static final int genZ(int x, int y) {
        // Maps each 0..255 input to about -1..1 around 127 and returns the remaining unit-length
        // component mapped back to that range; for x = y = 127 both are 0, so z = 1 * 127 + 127 =
        // 254.
        float xF = (x - 127) / 127f;
        float yF = (y - 127) / 127f;

        int z = (int) (MathFunc.sqrt(1f - xF * xF - yF * yF) * 127f + 127);
        if (z == 0) {
            z = 128;
        }

        return z;
    }

    private static int packArgb(int r, int g, int b) {

        // Red goes to the low byte and blue to bits 16 to 23, mirroring how getColor unpacks.
        final int a = 0xFF; // Keep it opaque

        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
    }

    @Override
    public final int getInternalFormat(IGL gl, int flags) {
        return 33779; // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
    }

    @Override
    public final boolean hasAlpha() {
        return true;
    }

    // ------------------------------------------------------------------------
    // Getters & Setters
    // ------------------------------------------------------------------------

    public final Dds.DdsSwizzling getSwizzling() {
        return swizzling;
    }

    @Override
    public final Dds.DdsFormat getDdsFormat() {
        return Dds.DdsFormat.DXT5;
    }

}
