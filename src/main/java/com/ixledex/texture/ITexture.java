package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;

/**
 * Pixel data of one or more textures (6 for a cube map), each with a chain of levels, largest
 * first; every level halves the sides, never below 1. Rows run from the bottom of the image up,
 * as GL expects. A colour is packed with red in the low byte and alpha in the high byte.
 */
public interface ITexture {
	ITexture clone();

	int getWidth();

	int getHeight();

	int getDepth();

	int getNumChannels();

	int getNumLevels();

	/**
	 * Number of textures (sides) held: 1, or 6 for a cube map.
	 */
	int getNumTextures();

	boolean hasAlpha();

	int getLevelWidth(int level);

	int getLevelHeight(int level);

	int getLevelDepth(int level);

	/**
	 * Where the level of the texture starts in getRaw().
	 */
	int getOffsetInBytes(int texture, int level);

	int getSizeInBytes(int level);

	/**
	 * The backing array itself.
	 */
	byte[] getRaw();

	void getRaw(int texture, int level, ByteBuffer out);

	void getRaw(int texture, int level, byte[] out);

	int getColor(int texture, int level, int x, int y, int z);

	void setColor(int texture, int level, int x, int y, int z, int color);

	byte getChannel(int texture, int level, int channel, int x, int y, int z);

	void setChannel(int texture, int level, int channel, int x, int y, int z, byte value);

	void flip(boolean flipX, boolean flipY);

	/**
	 * The threshold is the tolerance used when the mode is computed; the mode is then kept until
	 * setChannelMode replaces it.
	 */
	TextureID.RgbMode getRgbMode(int threshold);

	TextureID.AlphaMode getAlphaMode(int threshold);

	void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode);

	/**
	 * GL data type of the pixels, such as GL_UNSIGNED_BYTE.
	 */
	int getDataType();

	/**
	 * GL pixel format, such as GL_RGBA.
	 */
	int getFormat();

	int getInternalFormat(IGL gl, int target);
}
