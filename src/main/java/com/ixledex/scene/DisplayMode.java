package com.ixledex.scene;

/**
 * A screen mode: resolution in pixels, colour depth in bits and refresh rate in hertz.
 */
public final class DisplayMode {
	public int width;
	public int height;
	public int bitDepth;
	public int refreshRate;
}
