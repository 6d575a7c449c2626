package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;

/**
 * Uncompressed 8-bit texture: each texture's levels in turn, largest first, each level its depth
 * slices of rows of interleaved channels. With alpha, the last channel is alpha. Without the flag,
 * 2 and 4 channels carry alpha and 1 and 3 do not.
 */
public class TextureByte implements ITexture {
	private final int numChannels;
	private final int width;
	private final int height;
	private final int depth;
	private final boolean alpha;
	private final int numTextures;
	private final int numLevels;
	private final byte[] data;
	private TextureID.RgbMode rgbMode;
	private TextureID.AlphaMode alphaMode;

	/**
	 * Bytes of all levels of all textures: 4x4x1 with 3 channels, 1 texture and 3 levels gives
	 * (16 + 4 + 1) * 3 = 63.
	 */
	public static int size(final int numChannels, int width, int height, int depth, final int numTextures, final int numLevels) {
		int total = 0;
		for ( int level = 0; level < numLevels; ++level ) {
			total += width * height * depth;
			width = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
			depth = MathFunc.max(depth / 2, 1);
		}
		return total * numChannels * numTextures;
	}

	public TextureByte(final int numChannels, final int width, final int height, final int depth) {
		this(numChannels, width, height, depth, numChannels == 2 || numChannels == 4, 1, 1);
	}

	public TextureByte(final int numChannels, final int width, final int height, final int depth, final byte[] data) {
		this(numChannels, width, height, depth, numChannels == 2 || numChannels == 4, 1, 1, data);
	}

	public TextureByte(final int numChannels, final int width, final int height, final int depth, final boolean alpha,
			final int numTextures, final int numLevels) {
		this(numChannels, width, height, depth, alpha, numTextures, numLevels,
				new byte[size(numChannels, width, height, depth, numTextures, numLevels)]);
	}

	/**
	 * data is kept, not copied, and may be longer than size() gives.
	 */
	public TextureByte(final int numChannels, final int width, final int height, final int depth, final boolean alpha,
			final int numTextures, final int numLevels, final byte[] data) {
		if ( width <= 0 || height <= 0 || depth <= 0 )
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height + "x" + depth);
		if ( numChannels <= 0 || numChannels > 4 )
			throw new IllegalArgumentException("Invalid channels: " + numChannels);
		if ( numTextures <= 0 || numLevels <= 0 )
			throw new IllegalArgumentException("Invalid textures or levels: " + numTextures + ", " + numLevels);
		final int size = size(numChannels, width, height, depth, numTextures, numLevels);
		if ( data.length < size )
			throw new IllegalArgumentException("Invalid length: " + data.length + " < " + size);
		this.numChannels = numChannels;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.alpha = alpha;
		this.numTextures = numTextures;
		this.numLevels = numLevels;
		this.data = data;
	}

	/**
	 * BlackWhite when the texture has a single colour channel, or when red, green and blue of every
	 * pixel of every texture's first level lie within threshold of each other.
	 */
	public static TextureID.RgbMode getRgbChannelMode(final ITexture texture, final int threshold) {
		if ( (texture.hasAlpha() ? texture.getNumChannels() - 1 : texture.getNumChannels()) <= 1 )
			return TextureID.RgbMode.BlackWhite;
		for ( int tex = 0; tex < texture.getNumTextures(); ++tex ) {
			for ( int z = 0; z < texture.getDepth(); ++z ) {
				for ( int y = 0; y < texture.getHeight(); ++y ) {
					for ( int x = 0; x < texture.getWidth(); ++x ) {
						final int c = texture.getColor(tex, 0, x, y, z);
						final int r = c & 0xff;
						final int g = c >> 8 & 0xff;
						final int b = c >> 16 & 0xff;
						if ( Math.abs(r - g) > threshold || Math.abs(g - b) > threshold || Math.abs(r - b) > threshold )
							return TextureID.RgbMode.Rgb;
					}
				}
			}
		}
		return TextureID.RgbMode.BlackWhite;
	}

	/**
	 * Over every texture's first level: No without alpha or when all alpha values are within
	 * threshold of 255, AlphaTest when each is within threshold of 0 or of 255, else AlphaBlend.
	 */
	public static TextureID.AlphaMode getAlphaChannelMode(final ITexture texture, final int threshold) {
		if ( !texture.hasAlpha() )
			return TextureID.AlphaMode.No;
		boolean transparent = false;
		for ( int tex = 0; tex < texture.getNumTextures(); ++tex ) {
			for ( int z = 0; z < texture.getDepth(); ++z ) {
				for ( int y = 0; y < texture.getHeight(); ++y ) {
					for ( int x = 0; x < texture.getWidth(); ++x ) {
						final int a = texture.getColor(tex, 0, x, y, z) >>> 24;
						if ( a <= threshold )
							transparent = true;
						else if ( a < 255 - threshold )
							return TextureID.AlphaMode.AlphaBlend;
					}
				}
			}
		}
		return transparent ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.No;
	}

	@Override
	public TextureByte clone() {
		final TextureByte tex = new TextureByte(this.numChannels, this.width, this.height, this.depth, this.alpha,
				this.numTextures, this.numLevels, this.data.clone());
		tex.rgbMode = this.rgbMode;
		tex.alphaMode = this.alphaMode;
		return tex;
	}

	private int pixelOffset(final int texture, final int level, final int x, final int y, final int z) {
		final int w = this.getLevelWidth(level);
		return this.getOffsetInBytes(texture, level) + ((z * this.getLevelHeight(level) + y) * w + x) * this.numChannels;
	}

	/**
	 * Colour channels the texture lacks repeat the last one present, or are 0 for a single alpha
	 * channel; without alpha the top byte is 0xFF. Luminance 0x7F gives 0xFF7F7F7F.
	 */
	@Override
	public int getColor(final int texture, final int level, final int x, final int y, final int z) {
		final int offset = this.pixelOffset(texture, level, x, y, z);
		final int comps = MathFunc.min(this.alpha ? this.numChannels - 1 : this.numChannels, 3);
		int color = this.alpha ? (this.data[offset + this.numChannels - 1] & 0xff) << 24 : 0xff000000;
		int value = 0;
		for ( int comp = 0; comp < 3; ++comp ) {
			if ( comp < comps )
				value = this.data[offset + comp] & 0xff;
			color |= value << (comp << 3);
		}
		return color;
	}

	/**
	 * Stores the first colour bytes into the colour channels and the top byte into alpha; a single
	 * colour channel takes red.
	 */
	@Override
	public void setColor(final int texture, final int level, final int x, final int y, final int z, final int color) {
		final int offset = this.pixelOffset(texture, level, x, y, z);
		final int comps = MathFunc.min(this.alpha ? this.numChannels - 1 : this.numChannels, 3);
		for ( int comp = 0; comp < comps; ++comp )
			this.data[offset + comp] = (byte) (color >> (comp << 3));
		if ( this.alpha )
			this.data[offset + this.numChannels - 1] = (byte) (color >>> 24);
	}

	@Override
	public byte getChannel(final int texture, final int level, final int channel, final int x, final int y, final int z) {
		return this.data[this.pixelOffset(texture, level, x, y, z) + channel];
	}

	@Override
	public void setChannel(final int texture, final int level, final int channel, final int x, final int y, final int z,
			final byte value) {
		this.data[this.pixelOffset(texture, level, x, y, z) + channel] = value;
	}

	/**
	 * Mirrors every level of every texture in place, each at its own size.
	 */
	@Override
	public void flip(final boolean flipX, final boolean flipY) {
		final byte[] tmp = new byte[this.width * this.numChannels];
		for ( int tex = 0; tex < this.numTextures; ++tex ) {
			for ( int level = 0; level < this.numLevels; ++level ) {
				final int w = this.getLevelWidth(level);
				final int h = this.getLevelHeight(level);
				final int row = w * this.numChannels;
				for ( int z = 0; z < this.getLevelDepth(level); ++z ) {
					final int slice = this.pixelOffset(tex, level, 0, 0, z);
					if ( flipY ) {
						for ( int y = 0; y < h / 2; ++y ) {
							final int a = slice + y * row;
							final int b = slice + (h - 1 - y) * row;
							System.arraycopy(this.data, a, tmp, 0, row);
							System.arraycopy(this.data, b, this.data, a, row);
							System.arraycopy(tmp, 0, this.data, b, row);
						}
					}
					if ( flipX ) {
						for ( int y = 0; y < h; ++y ) {
							for ( int x = 0; x < w / 2; ++x ) {
								final int a = slice + y * row + x * this.numChannels;
								final int b = slice + y * row + (w - 1 - x) * this.numChannels;
								System.arraycopy(this.data, a, tmp, 0, this.numChannels);
								System.arraycopy(this.data, b, this.data, a, this.numChannels);
								System.arraycopy(tmp, 0, this.data, b, this.numChannels);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public int getDataType() {
		return 5121; // GL_UNSIGNED_BYTE
	}

	@Override
	public int getFormat() {
		switch (this.numChannels) {
		case 1:
			return this.alpha ? 6406 : 6409; // GL_ALPHA : GL_LUMINANCE
		case 2:
			return 6410; // GL_LUMINANCE_ALPHA
		case 3:
			return 6407; // GL_RGB
		default:
			return 6408; // GL_RGBA
		}
	}

	/**
	 * The unsized format, which desktop GL and GL ES both accept.
	 */
	@Override
	public int getInternalFormat(final IGL gl, final int target) {
		return this.getFormat();
	}

	@Override
	public int getSizeInBytes(final int level) {
		return this.getLevelWidth(level) * this.getLevelHeight(level) * this.getLevelDepth(level) * this.numChannels;
	}

	@Override
	public int getOffsetInBytes(final int texture, final int level) {
		int offset = texture * size(this.numChannels, this.width, this.height, this.depth, 1, this.numLevels);
		for ( int l = 0; l < level; ++l )
			offset += this.getSizeInBytes(l);
		return offset;
	}

	/**
	 * Copies the level into out from its position, which is restored.
	 */
	@Override
	public void getRaw(final int texture, final int level, final ByteBuffer out) {
		final int prev = out.position();
		out.put(this.data, this.getOffsetInBytes(texture, level), this.getSizeInBytes(level));
		out.position(prev);
	}

	@Override
	public void getRaw(final int texture, final int level, final byte[] out) {
		System.arraycopy(this.data, this.getOffsetInBytes(texture, level), out, 0, this.getSizeInBytes(level));
	}

	@Override
	public byte[] getRaw() {
		return this.data;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public int getDepth() {
		return this.depth;
	}

	@Override
	public int getNumChannels() {
		return this.numChannels;
	}

	@Override
	public int getNumLevels() {
		return this.numLevels;
	}

	@Override
	public int getNumTextures() {
		return this.numTextures;
	}

	@Override
	public boolean hasAlpha() {
		return this.alpha;
	}

	@Override
	public int getLevelWidth(final int level) {
		return MathFunc.max(this.width >> level, 1);
	}

	@Override
	public int getLevelHeight(final int level) {
		return MathFunc.max(this.height >> level, 1);
	}

	@Override
	public int getLevelDepth(final int level) {
		return MathFunc.max(this.depth >> level, 1);
	}

	/**
	 * Computed on first use and kept until setChannelMode replaces it.
	 */
	@Override
	public TextureID.RgbMode getRgbMode(final int threshold) {
		if ( this.rgbMode == null )
			this.rgbMode = getRgbChannelMode(this, threshold);
		return this.rgbMode;
	}

	@Override
	public TextureID.AlphaMode getAlphaMode(final int threshold) {
		if ( this.alphaMode == null )
			this.alphaMode = getAlphaChannelMode(this, threshold);
		return this.alphaMode;
	}

	@Override
	public void setChannelMode(final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode) {
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}
}
