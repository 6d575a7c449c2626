package com.ixledex.texture;

/**
 * How a texture is uploaded and sampled: GL filters and wrap modes, mipmaps, the DDS block format
 * to compress it to (a FourCC, 0 for none) with its swizzling, and the tolerance used to decide its
 * channel modes. Setters return this, so they chain.
 */
public class TextureParam implements Cloneable {
	private int minFilter = 9987; // GL_LINEAR_MIPMAP_LINEAR
	private int magFilter = 9729; // GL_LINEAR
	private int wrapS = 10497; // GL_REPEAT
	private int wrapT = 10497; // GL_REPEAT
	private boolean mipmap = true;
	private int compression = Dds.DdsFormat.NoCompression.getFourCC();
	private int compressionSwizzling = Dds.DdsSwizzling.NoSwizzling.getRgbBitCount();
	private int alphaTestThreshold = 8;

	public final int getMinFilter() {
		return this.minFilter;
	}

	public final TextureParam setMinFilter(final int minFilter) {
		this.minFilter = minFilter;
		return this;
	}

	public final int getMagFilter() {
		return this.magFilter;
	}

	public final TextureParam setMagFilter(final int magFilter) {
		this.magFilter = magFilter;
		return this;
	}

	public final int getWrapS() {
		return this.wrapS;
	}

	public final TextureParam setWrapS(final int wrapS) {
		this.wrapS = wrapS;
		return this;
	}

	public final int getWrapT() {
		return this.wrapT;
	}

	public final TextureParam setWrapT(final int wrapT) {
		this.wrapT = wrapT;
		return this;
	}

	public final boolean isMipmap() {
		return this.mipmap;
	}

	public final TextureParam setMipmap(final boolean mipmap) {
		this.mipmap = mipmap;
		return this;
	}

	/**
	 * FourCC of the Dds.DdsFormat to compress to; NoCompression (0) keeps the pixels as they are.
	 */
	public final int getCompression() {
		return this.compression;
	}

	public final TextureParam setCompression(final int compression) {
		this.compression = compression;
		return this;
	}

	/**
	 * Tag of the Dds.DdsSwizzling used with the compression.
	 */
	public final int getCompressionSwizzling() {
		return this.compressionSwizzling;
	}

	public final TextureParam setCompressionSwizzling(final int compressionSwizzling) {
		this.compressionSwizzling = compressionSwizzling;
		return this;
	}

	/**
	 * Tolerance, 0 to 255, within which channel values count as equal when the RGB and alpha modes
	 * of an image are decided.
	 */
	public final int getAlphaTestThreshold() {
		return this.alphaTestThreshold;
	}

	public final TextureParam setAlphaTestThreshold(final int alphaTestThreshold) {
		this.alphaTestThreshold = alphaTestThreshold;
		return this;
	}

	@Override
	public TextureParam clone() {
		try {
			return (TextureParam) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
