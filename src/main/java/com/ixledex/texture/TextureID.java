package com.ixledex.texture;

import com.ixledex.opengl.IGL;

/**
 * A texture object in GL: its name (id), its target (GL_TEXTURE_2D, GL_TEXTURE_CUBE_MAP...), the
 * size and internal format of its first level, and how its colour and alpha channels are to be
 * drawn. An id of 0 means nothing is uploaded.
 */
public class TextureID {
	/**
	 * How the colour channels are used: Rgb, or BlackWhite when red, green and blue are equal.
	 */
	public static enum RgbMode {
		Rgb, BlackWhite
	}

	/**
	 * How the alpha channel is drawn: not at all, as a cut-out (AlphaTest), blended, or added.
	 */
	public static enum AlphaMode {
		No, AlphaTest, AlphaBlend, Additive, AdditiveMax;

		/**
		 * True for the modes drawn with blending on: AlphaBlend, Additive and AdditiveMax.
		 */
		public final boolean isBlend() {
			return this == AlphaBlend || this == Additive || this == AdditiveMax;
		}
	}

	public int id;
	public int target;
	private String name;
	private int width;
	private int height;
	private int format;
	private final RgbMode rgbMode;
	private final AlphaMode alphaMode;

	public TextureID(final String name, final int id, final int target, final int width, final int height, final int format,
			final RgbMode rgbMode, final AlphaMode alphaMode) {
		this.name = name;
		this.id = id;
		this.target = target;
		this.width = width;
		this.height = height;
		this.format = format;
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}

	public final void set(final String name, final int width, final int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	final void setFormat(final int format) {
		this.format = format;
	}

	public final void bind(final IGL gl) {
		gl.glBindTexture(this.target, this.id);
	}

	public final void unbind(final IGL gl) {
		gl.glBindTexture(this.target, 0);
	}

	public final String getName() {
		return this.name;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * The internal format of the first level, such as GL_RGBA or GL_COMPRESSED_RED_GREEN_RGTC2.
	 */
	public final int getFormat() {
		return this.format;
	}

	public final AlphaMode getAlphaChannelMode() {
		return this.alphaMode;
	}

	public final boolean hasAlphaChannel() {
		return this.alphaMode != AlphaMode.No;
	}
}
