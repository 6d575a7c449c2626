/*
 * Describes BC2 block data to DxtTexture: four channels and 16 bytes per block. Per-texel alpha
 * reads go to Dds, a tile's alpha rows can be flipped, and hasAlpha reports true.
 */
package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.DxtTexture;

/**
 * DXT3 (BC2) texture: four channels, 16 bytes per 4x4 block, the first 8 holding explicit 4-bit
 * alpha, two bytes per texel row.
 */
public final class TextureDXT3 extends DxtTexture {
	public TextureDXT3(final int w, final int h, final int textures, final int levels, final byte[] b) {
		super(w, h, 4, textures, levels, 16, b);
	}

	@Override
	public TextureDXT3 clone() {
		// The pixel array is copied, so the two textures do not share blocks, and the channel
		// modes are carried over after construction.
		final TextureDXT3 clone = new TextureDXT3(this.width, this.height, this.numTextures, this.numLevels, this.pixels.clone());
		clone.rgbChannelMode = this.rgbChannelMode;
		clone.alphaChannelMode = this.alphaChannelMode;
		return clone;
	}

	@Override
	public int getTileTexelA(final byte[] tile, final int start, final int x, final int y) {
		return Dds.getTileTexelA_DXT3(tile, start, x, y);
	}

	/**
	 * Reverses the four 2-byte alpha rows.
	 */
	@Override
	public void swapTileA(final byte[] pixels, final int off) {
		// The loop trades alpha row 0 with row 3 and row 1 with row 2, two bytes each, so two
		// passes flip all four. With off 0, bytes 0,1 swap with 6,7 and bytes 2,3 with 4,5.
		for ( int row = 0; row < 2; ++row ) {
			for ( int i = 0; i < 2; ++i ) {
				final int a = off + row * 2 + i;
				final int b = off + (3 - row) * 2 + i;
				final byte t = pixels[a];
				pixels[a] = pixels[b];
				pixels[b] = t;
			}
		}
	}

	@Override
	public int getInternalFormat(final IGL gl, final int target) {
		return 33778; // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	public Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.DXT3;
	}
}
