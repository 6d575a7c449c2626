package com.ixledex.font;

/**
 * The rectangle a text covers relative to its anchor point (y up), and the start of its last
 * line's baseline relative to the same point.
 */
public final class TextArea {
	int x;
	int y;
	int width;
	int height;
	int baseX;
	int baseY;

	public TextArea(final int x, final int y, final int width, final int height, final int baseX, final int baseY) {
		set(x, y, width, height, baseX, baseY);
	}

	public TextArea set(final int x, final int y, final int width, final int height, final int baseX, final int baseY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.baseX = baseX;
		this.baseY = baseY;
		return this;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
