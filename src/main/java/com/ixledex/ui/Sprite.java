package com.ixledex.ui;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.Insets;

/**
 * A region of a texture, with uvs from (uStart, vStart) to (uEnd, vEnd), and the scale9 borders in
 * pixels that keep their size when the sprite is stretched. A negative width or height is taken
 * from the texture once it is loaded, in proportion to the uv range.
 */
public final class Sprite {
	public final Texture texture;
	public final float uStart;
	public final float vStart;
	public final float uEnd;
	public final float vEnd;
	private final int width;
	private final int height;
	private final Insets scale9;

	public Sprite(final Texture texture) {
		this(texture, -1, -1, new Insets());
	}

	public Sprite(final Texture texture, final int width, final int height, final Insets scale9) {
		this(texture, width, height, 0, 0, 1, 1, scale9);
	}

	public Sprite(final Texture texture, final int width, final int height, final float uStart, final float vStart,
			final float uEnd, final float vEnd, final Insets scale9) {
		this.texture = texture;
		this.width = width;
		this.height = height;
		this.uStart = uStart;
		this.vStart = vStart;
		this.uEnd = uEnd;
		this.vEnd = vEnd;
		this.scale9 = scale9;
	}

	/** null until the texture is loaded */
	public TextureID getTextureID() {
		return this.texture.get();
	}

	/** 0 while the size comes from a texture not loaded yet */
	public int getWidth() {
		if (this.width >= 0) {
			return this.width;
		}
		final TextureID id = this.texture.get();
		return id == null ? 0 : Math.round(id.getWidth() * Math.abs(this.uEnd - this.uStart));
	}

	public int getHeight() {
		if (this.height >= 0) {
			return this.height;
		}
		final TextureID id = this.texture.get();
		return id == null ? 0 : Math.round(id.getHeight() * Math.abs(this.vEnd - this.vStart));
	}

	public boolean hasScale9Border() {
		return this.scale9.top > 0 || this.scale9.left > 0 || this.scale9.bottom > 0 || this.scale9.right > 0;
	}

	public int getScale9Left() {
		return this.scale9.left;
	}

	public int getScale9Right() {
		return this.scale9.right;
	}

	public int getScale9Top() {
		return this.scale9.top;
	}

	public int getScale9Bottom() {
		return this.scale9.bottom;
	}

	public int getScale9Width() {
		return this.scale9.left + this.scale9.right;
	}

	public int getScale9Height() {
		return this.scale9.top + this.scale9.bottom;
	}

	/** u of the left border's inner edge: with u 0..1 over 100 pixels and a left border of 10, 0.1 */
	public float getScale9UStart() {
		return this.uStart + this.scale9.left * uPerPixel();
	}

	public float getScale9UEnd() {
		return this.uEnd - this.scale9.right * uPerPixel();
	}

	/** v of the bottom border's inner edge: vStart is at the bottom of the sprite */
	public float getScale9VStart() {
		return this.vStart + this.scale9.bottom * vPerPixel();
	}

	public float getScale9VEnd() {
		return this.vEnd - this.scale9.top * vPerPixel();
	}

	private float uPerPixel() {
		final int w = getWidth();
		return w == 0 ? 0 : (this.uEnd - this.uStart) / w;
	}

	private float vPerPixel() {
		final int h = getHeight();
		return h == 0 ? 0 : (this.vEnd - this.vStart) / h;
	}
}
