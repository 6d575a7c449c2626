package com.ixledex.texture.format;

import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import app.render.DdsTexture;

/**
 * ATI2 (3Dc, BC5) texture: two alpha-style blocks per 4x4 texels, 16 bytes, holding the x and y
 * of a normal map; z is rebuilt on decoding.
 */
public final class TextureATI2 extends DdsTexture {
	public TextureATI2(final int w, final int h, final int textures, final int levels, final byte[] b,
			final Dds.DdsSwizzling swizzling) {
		super(w, h, 2, textures, levels, b, swizzling);
		if ( !TextureUtils.isValidSwizzling(Dds.DdsFormat.ATI2, swizzling) )
			throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
	}

	@Override
	public TextureATI2 clone() {
		final TextureATI2 clone = new TextureATI2(this.width, this.height, this.numTextures, this.numLevels, this.pixels.clone(),
				this.swizzling);
		clone.rgbChannelMode = this.rgbChannelMode;
		clone.alphaChannelMode = this.alphaChannelMode;
		return clone;
	}

	@Override
	public Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.ATI2;
	}
}
