/*
 * Describes BC1 block data to the shared DxtTexture code. The constructor passes three channels
 * and 8 bytes per block, and the overrides give the GL internal format and DDS format. Alpha tile
 * swaps are left as a no-op.
 */
package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.DxtTexture;

/**
 * DXT1 (BC1) texture: three channels, 8 bytes per 4x4 block, always opaque.
 */
public final class TextureDXT1 extends DxtTexture {
	public TextureDXT1(final int w, final int h, final int textures, final int levels, final byte[] b) {
		super(w, h, 3, textures, levels, 8, b);
	}

	@Override
	public TextureDXT1 clone() {
		// The copy gets its own pixel array, so later edits to either texture's blocks do not show
		// in the other. The channel modes are not constructor arguments, so they are set
		// afterwards.
		final TextureDXT1 clone = new TextureDXT1(this.width, this.height, this.numTextures, this.numLevels, this.pixels.clone());
		clone.rgbChannelMode = this.rgbChannelMode;
		clone.alphaChannelMode = this.alphaChannelMode;
		return clone;
	}

	/**
	 * 8-byte blocks have no alpha part.
	 */
	@Override
	public void swapTileA(final byte[] pixels, final int off) {
	}

	@Override
	public int getInternalFormat(final IGL gl, final int target) {
		return 33776; // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
	}

	@Override
	public Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.DXT1;
	}
}
