package com.ixledex.font;

import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

/**
 * A font that measures and draws packets of text. Sizes are in points: a size of 0 or less stands
 * for the font's own size.
 */
public interface IFont {
	boolean isLoaded();

	/** Queues the load when the font is not loaded yet. */
	boolean isLoadedOrLoad();

	boolean isFailed();

	void render(IGL gl, FontPacket packet, boolean mipmap);

	void render(IGL gl, FontPacket[] packets, boolean mipmap);

	/** Draws every packet in one batch; mipmap asks for blended rather than alpha-tested glyphs. */
	void render(IGL gl, Array<FontPacket> packets, boolean mipmap);

	/** Stores the size of the packet's text into size and returns it. */
	TextSize getTextSize(TextSize size, FontPacket packet, boolean computeOffset);

	/** The fractional number of characters of text that fit in targetWidth pixels. */
	float trim(String text, int fontSize, int targetWidth);

	int getFontSize();

	void setFontSize(int size);

	float getLineHeight(int fontSize);

	float getHeightOverBaseLine(int fontSize);

	float getHeightUnderBaseLine(int fontSize);

	boolean isBold();

	boolean isItalic();
}
