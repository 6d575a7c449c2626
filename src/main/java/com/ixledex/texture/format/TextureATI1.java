/*
 * Wraps one-channel block data as a DdsTexture with no swizzling, reports ATI1 as its DDS format,
 * and clones by copying the pixel array and channel modes.
 */
package com.ixledex.texture.format;

import com.ixledex.texture.Dds;

import app.render.DdsTexture;

/**
 * ATI1 (BC4) texture: one channel in one alpha-style block of 8 bytes per 4x4 texels.
 */
public final class TextureATI1 extends DdsTexture {
	public TextureATI1(final int w, final int h, final int textures, final int levels, final byte[] b) {
		// NoSwizzling is the only swizzling passed, so no validity check is needed.
		super(w, h, 1, textures, levels, b, Dds.DdsSwizzling.NoSwizzling);
	}

	@Override
	public TextureATI1 clone() {
		final TextureATI1 clone = new TextureATI1(this.width, this.height, this.numTextures, this.numLevels, this.pixels.clone());
		// The constructor takes no channel modes, so they are copied afterwards.
		clone.rgbChannelMode = this.rgbChannelMode;
		clone.alphaChannelMode = this.alphaChannelMode;
		return clone;
	}

	@Override
	public Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.ATI1;
	}
}
