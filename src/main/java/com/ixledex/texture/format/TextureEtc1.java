/*
 * Decodes and encodes 8-byte ETC1 blocks of 4x4 RGB texels, split into two halves (left/right or
 * top/bottom), each with a base color and a modifier table. The first big-endian word holds the
 * base colors, table indices and mode bits, and the second holds 2-bit selectors per texel.
 * Encoding tries both splits, quantizes each half's average, searches all tables for selectors by
 * squared error, and keeps the split with the lower total.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.BlockCompressedTexture;

public final class TextureEtc1 extends BlockCompressedTexture {

    /**
     * Eight rows of four; a texel's modifier is entry table * 4 + selector, added to every channel
     * of its half's base color.
     */
    private static final int[] modifierTable = new int[]{
	    2, 8, -2, -8, 5, 17, -5, -17, 9, 29, -9, -29, 13, 42, -13, -42,
	    18, 60, -18, -60, 24, 80, -24, -80, 33, 106, -33, -106, 47, 183, -47, -183};

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public TextureEtc1(int w, int h, int textures, int levels, byte[] b) {
	super(w, h, 3, textures, levels, 8, b);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @Override
    public final TextureEtc1 clone() {
	// The pixel array is copied so the clone never shares it, and the channel modes are set
	// afterwards because the constructor does not take them.
	byte[] bytes2 = new byte[pixels.length];
	System.arraycopy(pixels, 0, bytes2, 0, pixels.length);

	TextureEtc1 clone = new TextureEtc1(width, height, numTextures, numLevels, bytes2);
	clone.rgbChannelMode = rgbChannelMode;
	clone.alphaChannelMode = alphaChannelMode;

	return clone;
    }

    @Override
    public final int getInternalFormat(IGL gl, int flags) {
	return 36196; // GL_ETC1_RGB8_OES
    }

    @Override
    public final int getColor(byte[] data, int x, int y) {
	// Decodes all 16 texels on every call and picks one; for example, x = 5, y = 6 gives tileX 1,
	// tileY 2, so index 2 * 4 + 1 = 9 of the row-major result.
	final int tileX = x % 4;
	final int tileY = y % 4;

	int[] rgb = new int[16];
	decodeBlock(rgb, data);

	int index = (tileY << 2) + tileX;
	return rgb[index] & 0x00FFFFFF | 0xFF000000;
    }

    @Override
    public final void swapTileRGB(byte[] pixels2, int tile) {
	// not needed
	throw new UnsupportedOperationException();
    }

    /**
     * ETC1 blocks carry no alpha, so there is nothing to reorder.
     */
    @Override
    public final void swapTileA(byte[] pixels2, int tile) {
	// not needed
    }

    @Override
    public final void decodeTile(int[] pixels2, byte[] pixelData, int x, int y, int width2, int height2) {
	// The position and size arguments are ignored; the block's 16 texels fill the first 16 entries
	// of pixels2.
	decodeBlock(pixels2, pixelData);
    }

    private static final void decodeBlock(int[] pixels, byte[] pixelData) {
	int data1 = (pixelData[0] & 0xFF) << 24 | (pixelData[1] & 0xFF) << 16 | (pixelData[2] & 0xFF) << 8 | (pixelData[3] & 0xFF);
	int data2 = (pixelData[4] & 0xFF) << 24 | (pixelData[5] & 0xFF) << 16 | (pixelData[6] & 0xFF) << 8 | (pixelData[7] & 0xFF);
	boolean flip = (data1 & 1) != 0;

	int baseR0, baseG0, baseB0, baseR1, baseG1, baseB1;
	// When bit 1 is clear, each half has its own 4-bit channels, the first at bits 28, 20 and 12
	// and the second at 24, 16 and 8; expand4To8 masks away the other shifted bits.
	if ((data1 & 2) == 0) {
	    // Individual colors
	    baseR0 = expand4To8(data1 >> 28);
	    baseG0 = expand4To8(data1 >> 20);
	    baseB0 = expand4To8(data1 >> 12);
	    baseR1 = expand4To8(data1 >> 24);
	    baseG1 = expand4To8(data1 >> 16);
	    baseB1 = expand4To8(data1 >> 8);
	} else {
	    // Differential colors
	    int base0 = data1 >> 27;
	    // Differential mode stores the first half as 5-bit channels at bits 27, 19 and 11, and the
	    // second as signed 3-bit deltas at bits 24, 16 and 8.
	    int base1 = data1 >> 19;
	    int base2 = data1 >> 11;
	    baseR0 = expand5To8(base0);
	    baseG0 = expand5To8(base1);
	    baseB0 = expand5To8(base2);
	    baseR1 = applyDelta(base0, data1 >> 24);
	    baseG1 = applyDelta(base1, data1 >> 16);
	    baseB1 = applyDelta(base2, data1 >> 8);
	}
	// Modifiers
	int table0 = (data1 >> 5) & 7;
	// The first half's table index is in bits 5 to 7 and the second's in bits 2 to 4, where
	// searchSelectors writes them.
	int table1 = (data1 >> 2) & 7;
	// Select texels from tables
	for (int y = 0; y < 4; y++) {
	    // Output is row-major (row * 4 + column); when flipped, rows 0 and 1 take the first base
	    // and table, otherwise columns 0 and 1 do.
	    if (flip) {
		// Each top and bottom half uses a different base color
		pixels[y + 0] = computePixel(y, 0, baseR0, baseG0, baseB0, table0, data2);
		pixels[y + 4] = computePixel(y, 1, baseR0, baseG0, baseB0, table0, data2);
		pixels[y + 8] = computePixel(y, 2, baseR1, baseG1, baseB1, table1, data2);
		pixels[y + 12] = computePixel(y, 3, baseR1, baseG1, baseB1, table1, data2);
	    } else {
		// Each left and right half uses a different base color
		pixels[4 * y] = computePixel(0, y, baseR0, baseG0, baseB0, table0, data2);
		pixels[4 * y + 1] = computePixel(1, y, baseR0, baseG0, baseB0, table0, data2);
		pixels[4 * y + 2] = computePixel(2, y, baseR1, baseG1, baseB1, table1, data2);
		pixels[4 * y + 3] = computePixel(3, y, baseR1, baseG1, baseB1, table1, data2);
	    }
	}
    }

    private static final int computePixel(int x, int y, int baseR, int baseG, int baseB, int table, int data) {
	// Selectors are column-major: the low bit is at column * 4 + row, and the high bit is 16
	// higher, which the shift by 15 and mask of 2 turn into value 2; for example, column 1, row 2
	// reads bits 6 and 22.
	int pixelIndex = (x << 2) + y;
	int lsb = (data >> pixelIndex) & 1;
	int msb = (data >> (pixelIndex + 15)) & 2;
	int modIndex = (table << 2) + (msb | lsb);
	int modifier = modifierTable[modIndex];
	int r = MathFunc.clamp(baseR + modifier, 0, 255);
	int g = MathFunc.clamp(baseG + modifier, 0, 255);
	int b = MathFunc.clamp(baseB + modifier, 0, 255);
	return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /**
     * Expects 16 row-major colors with red in the low byte, and writes 8 bytes at offset in the
     * order decodeBlock reads them.
     */
    public static void encodeBlock(byte[] out, int offset, int[] colors) {
	// Compute base colors for each half
	byte[] minMax0 = new byte[6];
	computeBaseColors(colors, minMax0, false);
	byte[] minMax1 = new byte[6];
	computeBaseColors(colors, minMax1, true);
	// Encode each half
	EncodedBlock block0 = new EncodedBlock();
	encodeHalf(block0, colors, minMax0, false);
	EncodedBlock block1 = new EncodedBlock();
	encodeHalf(block1, colors, minMax1, true);
	// Choose best result
	EncodedBlock finalBlock = block0;
	// finalBlock is block0 itself, so block1 replaces it only on strictly lower error; a tie keeps
	// the left/right split.
	finalBlock.chooseBetter(block0, block1);
	// Write to output array
	out[offset] = (byte) (finalBlock.baseBits >> 24);
	out[offset + 1] = (byte) (finalBlock.baseBits >> 16);
	out[offset + 2] = (byte) (finalBlock.baseBits >> 8);
	out[offset + 3] = (byte) finalBlock.baseBits;
	out[offset + 4] = (byte) (finalBlock.selectorBits >> 24);
	out[offset + 5] = (byte) (finalBlock.selectorBits >> 16);
	out[offset + 6] = (byte) (finalBlock.selectorBits >> 8);
	out[offset + 7] = (byte) finalBlock.selectorBits;
    }

    private static final void computeBaseColors(int[] colors, byte[] minMax, boolean flip) {
	// Compute base color for each half
	computeHalfAverage(colors, minMax, flip, false); // top or left
	computeHalfAverage(colors, minMax, flip, true); // bottom or right
    }

    private static final void computeHalfAverage(int[] colors, byte[] baseColor, boolean flip, boolean secondHalf) {
	int accR = 0;
	int accG = 0;
	int accB = 0;
	int total = 0;
	// With flip, the halves are rows 0-1 and 2-3 and y walks the columns. Each half has 8 texels,
	// so the average is (sum + 4) / 8; for example, a red sum of 1000 gives 125.
	int start = secondHalf ? 2 : 0;
	for (int y = 0; y < 4; y++) {
	    for (int x = 0; x < 2; x++) {
		int pixelIndex = flip ? (y + 4 * (start + x)) : (start + x + 4 * y);
		int color = colors[pixelIndex];
		accR += color & 0xFF;
		accG += (color >> 8) & 0xFF;
		accB += (color >> 16) & 0xFF;
		total++;
	    }
	}
	int offset = secondHalf ? 3 : 0;
	baseColor[offset] = (byte) ((accR + (total / 2)) / total);
	baseColor[offset + 1] = (byte) ((accG + (total / 2)) / total);
	baseColor[offset + 2] = (byte) ((accB + (total / 2)) / total);
    }

    private static final void encodeHalf(EncodedBlock block, int[] colors, byte[] base, boolean flip) {
	int baseR0, baseG0, baseB0, baseR1, baseG1, baseB1;
	byte[] extendedBase = new byte[6];
	int baseR0h = quantize5(base[0]);
	int baseG0h = quantize5(base[1]);
	int baseB0h = quantize5(base[2]);
	int deltaR = quantize5(base[3]) - baseR0h;
	int deltaG = quantize5(base[4]) - baseG0h;
	int deltaB = quantize5(base[5]) - baseB0h;
	// Differential mode needs every 5-bit difference to fit a signed 3-bit field; delta & 7 stores
	// it in two's complement for applyDelta. Bits are ORed in, so block must start at zero.
	boolean differential = isSmallDelta(deltaR) && isSmallDelta(deltaG) && isSmallDelta(deltaB);
	if (differential) {
	    // 5-bit base color with 3-bit deltas
	    block.baseBits |= (baseR0h << 27) | (baseG0h << 19) | (baseB0h << 11);
	    block.baseBits |= (deltaR & 7) << 24;
	    block.baseBits |= (deltaG & 7) << 16;
	    block.baseBits |= (deltaB & 7) << 8;
	    block.baseBits |= 0x02; // Diff mode
	    // Expand the quantized colors back to 8 bits
	    baseR0 = expand5To8(baseR0h);
	    baseG0 = expand5To8(baseG0h);
	    baseB0 = expand5To8(baseB0h);
	    baseR1 = expand5To8(baseR0h + deltaR);
	    baseG1 = expand5To8(baseG0h + deltaG);
	    baseB1 = expand5To8(baseB0h + deltaB);
	} else {
	    // Two 4-bit base colors, individual mode
	    int baseR0q = quantize4(base[0]);
	    int baseG0q = quantize4(base[1]);
	    int baseB0q = quantize4(base[2]);
	    int baseR1q = quantize4(base[3]);
	    int baseG1q = quantize4(base[4]);
	    int baseB1q = quantize4(base[5]);
	    block.baseBits |= (baseR0q << 28) | (baseG0q << 20) | (baseB0q << 12);
	    block.baseBits |= baseR1q << 24;
	    block.baseBits |= baseG1q << 16;
	    block.baseBits |= baseB1q << 8;
	    // Expand the quantized colors back to 8 bits
	    baseR0 = expand4To8(baseR0q);
	    baseG0 = expand4To8(baseG0q);
	    baseB0 = expand4To8(baseB0q);
	    baseR1 = expand4To8(baseR1q);
	    baseG1 = expand4To8(baseG1q);
	    baseB1 = expand4To8(baseB1q);
	}
	// Selectors are searched against the colors the decoder will rebuild from the quantized bases,
	// so the measured error matches the decoded result.
	extendedBase[0] = (byte) baseR0;
	extendedBase[1] = (byte) baseG0;
	extendedBase[2] = (byte) baseB0;
	extendedBase[3] = (byte) baseR1;
	extendedBase[4] = (byte) baseG1;
	extendedBase[5] = (byte) baseB1;
	// Identify most similar selectors
	EncodedBlock block0 = new EncodedBlock();
	searchSelectors(block0, colors, extendedBase, flip, false);
	EncodedBlock block1 = new EncodedBlock();
	searchSelectors(block1, colors, extendedBase, flip, true);
	// Each half sets only its own selector bits and table field, so ORing both with the flip bit
	// completes the block; the error covers all 16 texels.
	block.selectorBits |= block0.selectorBits | block1.selectorBits;
	block.baseBits |= (flip ? 1 : 0) | block0.baseBits | block1.baseBits;
	block.error += block0.error + block1.error;
    }

    private static final boolean isSmallDelta(int delta) {
	return delta >= -4 && delta <= 3;
    }

    private static final void searchSelectors(EncodedBlock block, int[] colors, byte[] baseColor, boolean flip, boolean secondHalf) {
	int offset = secondHalf ? 2 : 5;
	EncodedBlock tmpBlock = new EncodedBlock();
	// For each texel the smallest squared RGB distance wins (the lower index on a tie), and the
	// table with the lowest total error wins (the earliest on a tie).
	for (int table = 0; table < 8; table++) {
	    tmpBlock.selectorBits = 0;
	    tmpBlock.baseBits = table << offset;
	    tmpBlock.error = 0;
	    // Accumulate selector bits and error sums over the half
	    int start = secondHalf ? 2 : 0;
	    for (int j = 0; j < 4; j++) {
		for (int i = 0; i < 2; i++) {
		    int pixelIndex, bitIndex;
		    if (flip) {
			pixelIndex = j + 4 * (start + i);
			// Both branches give bitIndex = column * 4 + row, the layout computePixel reads.
			bitIndex = start + i + (j << 2);
		    } else {
			pixelIndex = start + i + 4 * j;
			bitIndex = j + ((start + i) << 2);
		    }
		    // Find closest modifier
		    int r = colors[pixelIndex] & 0xFF;
		    int g = (colors[pixelIndex] >> 8) & 0xFF;
		    int b = (colors[pixelIndex] >> 16) & 0xFF;
		    int baseOffset = secondHalf ? 3 : 0;
		    int baseR = baseColor[baseOffset] & 0xFF;
		    int baseG = baseColor[baseOffset + 1] & 0xFF;
		    int baseB = baseColor[baseOffset + 2] & 0xFF;
		    int err = Integer.MAX_VALUE;
		    int modifierIndex = 0;
		    for (int k = 0; k < 4; k++) {
			int modifier = modifierTable[(table << 2) + k];
			int tmpR = MathFunc.clamp(baseR + modifier, 0, 255);
			int tmpG = MathFunc.clamp(baseG + modifier, 0, 255);
			int tmpB = MathFunc.clamp(baseB + modifier, 0, 255);
			int dr = tmpR - r;
			int dg = tmpG - g;
			int db = tmpB - b;
			int tmp = (dr * dr) + (dg * dg) + (db * db);
			if (tmp < err) {
			    err = tmp;
			    modifierIndex = k;
			}
		    }
		    // For example, modifierIndex 3 at bitIndex 6 sets bits 6 and 22.
		    tmpBlock.selectorBits |= ((((modifierIndex & 2) << 15) | (modifierIndex & 1))) << bitIndex;
		    tmpBlock.error += err;
		}
	    }
	    if (table == 0) {
		block.copyFrom(tmpBlock);
	    } else {
		block.chooseBetter(block, tmpBlock);
	    }
	}
    }

    private static final int expand4To8(int v) {
	v = v & 15;
	return (v << 4) | v;
    }

    private static final int expand5To8(int v) {
	v = v & 31;
	// Replicates the top bits into the low ones, so 31 maps to 255 and 16 to 128 | 4 = 132.
	return (v << 3) | (v >> 2);
    }

    private static final int applyDelta(int base, int delta) {
	// Reads three bits as two's complement; for example, 6 (binary 110) gives 2 - 4 = -2, added to
	// the 5-bit base.
	int inc = delta & 3;
	if ((delta & 4) != 0) {
	    inc -= 4;
	}
	base = (base & 31) + inc;
	return expand5To8(base);
    }

    private static final int quantize4(int v) {
	return roundDiv255((v & 255) * 15);
    }

    private static final int quantize5(int v) {
	return roundDiv255((v & 255) * 31);
    }

    /**
     * Rounds to nearest; for example, quantize5(200) computes 6200, then (6200 + 24 + 127) / 255 =
     * 24.
     */
    private static final int roundDiv255(int v) {
	// Rounded division by 255
	return (v + (v / 255) + 127) / 255;
    }

    /**
     * Holds one candidate encoding: first-word bits, selector bits and summed squared error; only
     * TextureEtc1 can create instances.
     */
    static final class EncodedBlock {

	public int baseBits;
	public int selectorBits;
	public int error;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	private EncodedBlock() {
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	public final void copyFrom(EncodedBlock other) {
	    baseBits = other.baseBits;
	    selectorBits = other.selectorBits;
	    error = other.error;
	}

	public final void chooseBetter(EncodedBlock A, EncodedBlock B) {
	    // Copies whichever has the lower error, A on a tie; A or B may be this object.
	    if (A.error > B.error) {
		copyFrom(B);
	    } else {
		copyFrom(A);
	    }
	}
    }

    // ------------------------------------------------------------------------
    // Getters & Setters
    // ------------------------------------------------------------------------

    @Override
    public final Dds.DdsFormat getDdsFormat() {
	return Dds.DdsFormat.ETC1;
    }

    @Override
    public final Dds.DdsSwizzling getDdsSwizzling() {
	return Dds.DdsSwizzling.NoSwizzling;
    }

    @Override
    public final void flip(boolean flipX, boolean flipY) {
	if (flipX || flipY) {
	    throw new UnsupportedOperationException();
	}
    }

}
