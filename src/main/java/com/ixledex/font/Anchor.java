package com.ixledex.font;

import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The point of a box that a position names, y up: a bottom, middle or top row and a left, centre
 * or right column. LineLeft names the left end of the bottom of the last line box of a text, so
 * text stays put whatever glyphs it holds; for boxes without lines it is BotLeft.
 */
public enum Anchor {
	BotLeft(0, 0), BotRight(2, 0), BotCenter(1, 0), Center(1, 1), Left(0, 1), Right(2, 1), TopLeft(0, 2), TopRight(2, 2),
	LineLeft(0, 3);

	/** 0 left, 1 centre, 2 right */
	private final int column;
	/** 0 bottom, 1 middle, 2 top, 3 line */
	private final int row;

	Anchor(final int column, final int row) {
		this.column = column;
		this.row = row;
	}

	public boolean isBotAlign() {
		return this.row == 0;
	}

	public boolean isTopAlign() {
		return this.row == 2;
	}

	public boolean isLeftAlign() {
		return this.column == 0;
	}

	public boolean isRightAlign() {
		return this.column == 2;
	}

	/**
	 * Stores into offset what to add to the anchor point to reach the box's bottom-left corner:
	 * TopRight of 10x4 gives (-10,-4), Center gives (-5,-2).
	 */
	public void getPositioningOffset(final Point offset, final Size size) {
		offset.set(-this.column * size.width / 2, -(this.row == 3 ? 0 : this.row) * size.height / 2);
	}

	/**
	 * Stores into offset what to add to the anchor point to reach the start of the last line's
	 * baseline: the ink box of the text (width, height, glyphs reaching underBase below the last
	 * baseline) takes the anchor's place, and LineLeft puts the bottom of the line box there.
	 */
	public void getTextOffset(final Point offset, final TextSize size) {
		offset.set(-this.column * size.width / 2, baseY(size));
	}

	/** Stores into area the ink box of the text and its baseline start, relative to the anchor point. */
	public void getTextArea(final TextArea area, final TextSize size) {
		final int x = -this.column * size.width / 2;
		final int baseY = baseY(size);
		area.set(x, baseY - size.underBase, size.width, size.height, x, baseY);
	}

	private int baseY(final TextSize size) {
		return this.row == 3 ? size.lineUnderBase : size.underBase - this.row * size.height / 2;
	}
}
