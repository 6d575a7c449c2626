package com.ixledex.font;

import com.ixledex.math.Area;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/**
 * One text to draw: its string, anchor, position, clip area, size, colour and line rules. The fields
 * ending in '_' are the font's scratch state while it renders the packet.
 */
public final class FontPacket {
	public String text;
	public Anchor anchor;
	public Vec3 pos;
	/** null: not clipped */
	public Area clipArea;
	/** 0 or less: the font's size */
	public int fontSize;
	/** null: the current GL colour */
	public float[] color;
	/** keeps the left bearing of the first glyph of a line, and the empty line after a final newline */
	public boolean spaceAtStart;
	/** every line counts a full line height, whatever glyphs it holds */
	public boolean fixedLine;

	public float scale_;
	public int cursorX_;
	public int cursorY_;
	public float cursorZ_;
	public final Array<String> lines_ = new Array<>();
	public int numChars_;

	public FontPacket set(final String text, final Anchor anchor, final Vec3 pos, final Area clipArea, final int fontSize,
			final float[] color, final boolean spaceAtStart, final boolean fixedLine) {
		this.text = text;
		this.anchor = anchor;
		this.pos = pos;
		this.clipArea = clipArea;
		this.fontSize = fontSize;
		this.color = color;
		this.spaceAtStart = spaceAtStart;
		this.fixedLine = fixedLine;
		return this;
	}

	/** Shares the other packet's objects; the scratch state is not copied. */
	public FontPacket set(final FontPacket other) {
		return set(other.text, other.anchor, other.pos, other.clipArea, other.fontSize, other.color, other.spaceAtStart,
				other.fixedLine);
	}

	/** Drops every reference, so the packet holds on to no caller's objects. */
	public void reset() {
		set(null, null, null, null, -1, null, false, false);
		this.lines_.clear();
	}

	public Vec3 getPos() {
		return this.pos;
	}

	public Area getClipArea() {
		return this.clipArea;
	}

	public float[] getColor() {
		return this.color;
	}
}
