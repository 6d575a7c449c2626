/*
 * Stores block-compressed image data for one or more textures, each with a mip chain, in one byte
 * array. The array is laid out texture by texture and, within each texture, level by level from
 * largest to smallest. Every level is a grid of 4x4-texel blocks of blockSize bytes, so offsets
 * and sizes come from walking the chain and halving width and height, clamped at 1. Subclasses
 * supply block decoding (getColor on a tile) and the reversal of texel rows inside a block
 * (swapTileRGB, swapTileA). This class builds on those for texel reads, for decoding a whole level
 * into another ITexture and for vertical flipping in place, while setColor, setChannel and
 * getFormat throw.
 */
package app.render;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureCompressed;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.format.TextureByte;

import java.nio.ByteBuffer;

public abstract class BlockCompressedTexture implements ITextureCompressed {

    public final int width;
    public final int height;
    protected final int numChannels;
    public final int numLevels;
    public final int numTextures;
    /**
     * Bytes per 4x4 block. A value of 16 is handled as an 8-byte alpha part followed by an 8-byte
     * color part; any other value is handled as a color part only.
     */
    protected final int blockSize;
    public final byte pixels[];

    /**
     * Cached results of getRgbMode and getAlphaMode, where null means not yet computed;
     * setChannelMode can also set them directly.
     */
    public TextureID.RgbMode rgbChannelMode;
    public TextureID.AlphaMode alphaChannelMode;

    /**
     * Only the size and channel count are checked; numTextures, numLevels, blockSize and the array
     * length are stored as given.
     */
    public BlockCompressedTexture(int width, int height, int numChannels, int numTextures,
                                  int numLevels, int blockSize, byte pixels[]) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }

        if (numChannels <= 0 || numChannels > 4) {
            throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
        }

        this.width = width;
        this.height = height;
        this.numChannels = numChannels;
        this.numTextures = numTextures;
        this.blockSize = blockSize;
        this.pixels = pixels;
        this.numLevels = numLevels;
    }

    @Override
    public abstract ITexture clone();

    @Override
    public final int getNumTextures() {
        return numTextures;
    }

    @Override
    public final int getNumChannels() {
        return numChannels;
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final int getDepth() {
        return 1;
    }

    @Override
    public final int getNumLevels() {
        return numLevels;
    }

    @Override
    public boolean hasAlpha() {
        return false;
    }

    /**
     * Sums the sizes of every level of each earlier texture, plus the levels before level in
     * texture tex. Offset trails size by one step, so the target level's own size is never added,
     * and size carries over into the next texture so the last level of the previous texture is
     * added at its first step. Example for 8x8, blockSize 8, two levels (sizes 32 and 8): (tex 1,
     * level 1) gives 32+8+32 = 72.
     */
    @Override
    public final int getOffsetInBytes(int tex, int level) {
        int offset = 0;
        int size = 0;

        for (int i = 0; i <= tex; ++i) {
            int end = (i == tex ? level : numLevels - 1);
            int width = this.width;
            int height = this.height;

            for (int j = 0; j <= end; ++j) {
                offset += size;
                // (n+3)/4 rounds up to whole blocks, so a 5-wide level needs 2 blocks and a 1-wide
                // level still needs 1.
                size = ((width + 3) / 4) * ((height + 3) / 4) * blockSize;

                width = MathFunc.max(width / 2, 1);
                height = MathFunc.max(height / 2, 1);
            }
        }

        return offset;
    }

    /**
     * Walks the chain up to level and keeps only the last size; the result is the same for every
     * texture because all share the base size.
     */
    @Override
    public final int getSizeInBytes(int level) {
        int size = 0;
        int width = this.width;
        int height = this.height;

        for (int j = 0; j <= level; ++j) {
            size = ((width + 3) / 4) * ((height + 3) / 4) * blockSize;

            width = MathFunc.max(width / 2, 1);
            height = MathFunc.max(height / 2, 1);
        }

        return size;
    }

    /**
     * Halves level times, clamped at 1: a width of 10 gives 5, 2, 1, 1 for levels 1 to 4.
     */
    @Override
    public final int getLevelWidth(int level) {
        int width = this.width;

        for (int j = 0; j < level; ++j) {
            width = MathFunc.max(width / 2, 1);
        }

        return width;
    }

    @Override
    public final int getLevelHeight(int level) {
        int height = this.height;

        for (int j = 0; j < level; ++j) {
            height = MathFunc.max(height / 2, 1);
        }

        return height;
    }

    @Override
    public final int getLevelDepth(int level) {
        return 1;
    }

    /**
     * Writes the level's bytes at out's current position, then restores that position so the data
     * starts where the caller's position was; out must have size bytes remaining.
     */
    @Override
    public final void getRaw(int texture, int level, ByteBuffer out) {
        int size = getSizeInBytes(level);
        int offset = getOffsetInBytes(texture, level);
        int prev = out.position();

        out.put(pixels, offset, size);
        out.position(prev);
    }

    @Override
    public final void getRaw(int texture, int level, byte[] out) {
        int size = getSizeInBytes(level);
        int offset = getOffsetInBytes(texture, level);

        System.arraycopy(pixels, offset, out, 0, size);
    }

    @Override
    public final byte[] getRaw() {
        return pixels;
    }

    /**
     * Only vertical flips are done, and any request with flipx set throws, even alongside flipy.
     * Textures and levels are visited in the same order as getOffsetInBytes, and each level is
     * flipped in place.
     */
    @Override
    public void flip(boolean flipx, boolean flipy) {
        if (!flipx && !flipy) {
            return;
        }

        if (flipx) {
            throw new UnsupportedOperationException();
        } else if (flipy) {
            int offset = 0;

            for (int i = 0; i < numTextures; ++i) {
                int width = this.width;
                int height = this.height;

                for (int j = 0; j < numLevels; ++j) {
                    int size = ((width + 3) / 4) * ((height + 3) / 4) * blockSize;

                    flipBlocks(pixels, offset, size, width, height);

                    width = MathFunc.max(width / 2, 1);
                    height = MathFunc.max(height / 2, 1);
                    offset += size;
                }
            }
        }
    }

    /**
     * Mirrors one level vertically by swapping block rows top with bottom and reversing the texel
     * rows inside each block through the subclass swap methods.
     */
    private void flipBlocks(byte[] pixels, int offset, int size, int width, int height) {
        int count = size / blockSize;

        if ((size % blockSize) != 0) {
            throw new RuntimeException("wrong size");
        }

        int wb = (width + 3) / 4;
        int hb = (height + 3) / 4;

        if (wb * hb != count) {
            throw new RuntimeException("wrong blocks");
        }

        byte[] block1 = new byte[blockSize];
        byte[] block2 = new byte[blockSize];

        // Pairs row i with row hb-1-i: with hb 3, row 0 swaps with row 2 and row 1 is left for the
        // loop below.
        for (int i = 0; i < (hb / 2); ++i) {
            for (int j = 0; j < wb; ++j) {
                int o1 = offset + (i * wb + j) * blockSize;
                int o2 = offset + ((hb - 1 - i) * wb + j) * blockSize;

                // Both blocks are copied out before either is rewritten, so each can go into the
                // other's slot.
                System.arraycopy(pixels, o1, block1, 0, blockSize);
                System.arraycopy(pixels, o2, block2, 0, blockSize);

                // 16-byte blocks hold an alpha part in the first 8 bytes
                if (blockSize == 16) {
                    swapTileA(block1, 0);
                    swapTileA(block2, 0);
                    swapTileRGB(block1, 8);
                    swapTileRGB(block2, 8);
                } else {
                    swapTileRGB(block1, 0);
                    swapTileRGB(block2, 0);
                }

                System.arraycopy(block1, 0, pixels, o2, blockSize);
                System.arraycopy(block2, 0, pixels, o1, blockSize);
            }
        }
        // With an odd count, the middle block row stays in place but its texel rows still reverse.
        for (int j = 0; (hb % 2) != 0 && j < wb; ++j) {
            int o = offset + ((hb / 2) * wb + j) * blockSize;
            if (blockSize == 16) {
                swapTileA(pixels, o);
                swapTileRGB(pixels, o + 8);
            } else {
                swapTileRGB(pixels, o);
            }
        }
    }

    public abstract void swapTileRGB(byte[] pixels, int off);

    public abstract void swapTileA(byte[] pixels, int off);

    /**
     * Decodes each block of the source level into a 4x4 int grid and writes only texels that lie
     * inside the level to the same coordinates in out; the corner block of a 6x6 level writes 2x2
     * of its 16 texels.
     */
    @Override
    public final void uncompress(ITexture out, int texDst, int levelDst, int texSrc, int levelSrc) {
        int width = getLevelWidth(levelSrc);
        int height = getLevelHeight(levelSrc);
        int wb = (width + 3) / 4;
        int hb = (height + 3) / 4;

        int offset = getOffsetInBytes(texSrc, levelSrc);
        byte block[] = new byte[blockSize];
        int int_block[] = new int[4 * 4];

        for (int i = 0; i < hb; ++i) {
            for (int j = 0; j < wb; ++j) {
                int o = offset + (i * wb + j) * blockSize;
                System.arraycopy(pixels, o, block, 0, blockSize);
                decodeTile(int_block, block, j, i, width, height);

                // Here w bounds the rows (y) and h bounds the columns (x).
                int w = MathFunc.min(4, height - (i << 2));
                for (int y = 0; y < w; ++y) {
                    int h = MathFunc.min(4, width - (j << 2));
                    for (int x = 0; x < h; ++x) {
                        out.setColor(texDst, levelDst, (j << 2) + x, (i << 2)
                                + y, 0, int_block[(y << 2) + x]);
                    }
                }
            }
        }
    }

    /**
     * x and y are block coordinates. Only texels inside the w by h level are filled, so entries of
     * ints past the edge keep their old values, and uncompress never reads those entries.
     */
    public void decodeTile(int[] ints, byte[] block, int x, int y, int w, int h) {
        int hb = MathFunc.min(4, h - (y << 2));
        for (int i = 0; i < hb; ++i) {
            int wb = MathFunc.min(4, w - (x << 2));
            for (int j = 0; j < wb; ++j) {
                ints[(i << 2) + j] = getColor(block, j, i);
            }
        }
    }

    @Override
    public final int getDataType() {
        return 5121; // GL_UNSIGNED_BYTE
    }

    /**
     * Finds the block holding texel (x, y) from its block row and column in the level's block
     * grid, copies that block and passes the absolute x and y on, so subclass getColor must reduce
     * them to within the block; z is ignored.
     */
    @Override
    public int getColor(int texture, int level, int x, int y, int z) {
        int block = (y / 4) * ((getLevelWidth(level) + 3) / 4) + (x / 4);
        int offset = getOffsetInBytes(texture, level) + (block * blockSize);
        byte tile[] = new byte[blockSize];
        System.arraycopy(pixels, offset, tile, 0, blockSize);

        return getColor(tile, x, y);
    }

    public abstract int getColor(byte[] tile, int x, int y);

    @Override
    public final byte getChannel(int texture, int level, int channel, int x, int y, int z) {
        int color = getColor(texture, level, x, y, z);
        color = (color & (0xff << (channel << 3))) >> (channel << 3);
        return (byte) color;
    }

    @Override
    public final int getFormat() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setColor(int texture, int level, int x, int y, int z, int color) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setChannel(int texture, int level, int channel, int x, int y, int z, byte color) {
        throw new UnsupportedOperationException();
    }

    /**
     * Computed once from the texture's data and cached, so mask only matters on the first call or
     * after setChannelMode sets null.
     */
    @Override
    public final TextureID.RgbMode getRgbMode(int mask) {
        if (rgbChannelMode == null) {
            rgbChannelMode = TextureByte.getRgbChannelMode(this, mask);
        }

        return rgbChannelMode;
    }

    @Override
    public final TextureID.AlphaMode getAlphaMode(int mask) {
        if (alphaChannelMode == null) {
            alphaChannelMode = TextureByte.getAlphaChannelMode(this, mask);
        }

        return alphaChannelMode;
    }

    @Override
    public final void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode) {
        rgbChannelMode = rgbMode;
        alphaChannelMode = alphaMode;
    }
}
