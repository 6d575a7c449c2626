package com.ixledex.font;

/**
 * The measure of a text in pixels: its width and height, the depth of the last line's glyphs under
 * their baseline, and the depth of the line box under the baseline.
 */
public final class TextSize {
	int width;
	int height;
	int underBase;
	int lineUnderBase;

	public TextSize(final int width, final int height, final int underBase, final int lineUnderBase) {
		set(width, height, underBase, lineUnderBase);
	}

	public TextSize set(final int width, final int height, final int underBase, final int lineUnderBase) {
		this.width = width;
		this.height = height;
		this.underBase = underBase;
		this.lineUnderBase = lineUnderBase;
		return this;
	}

	public int getWidth() {
		return this.width;
	}
}
