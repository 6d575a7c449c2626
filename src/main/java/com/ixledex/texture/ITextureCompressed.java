package com.ixledex.texture;

/**
 * Texture held in a block-compressed format.
 */
public interface ITextureCompressed extends ITexture {
	/**
	 * Decodes level levelSrc of texture texSrc into level levelDst of texture texDst of out, which
	 * must be at least as large.
	 */
	void uncompress(ITexture out, int texDst, int levelDst, int texSrc, int levelSrc);

	Dds.DdsFormat getDdsFormat();

	Dds.DdsSwizzling getDdsSwizzling();
}
