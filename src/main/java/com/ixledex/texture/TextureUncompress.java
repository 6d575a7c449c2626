package com.ixledex.texture;

/**
 * How a shader rebuilds a normal from a sampled normal map: normal reads xyz from rgb, normalAl
 * reads x from luminance and y from alpha (3Dc, LATC2), normalGr reads x from red and y from
 * green (RGTC2); the two-channel forms compute z from x and y.
 */
public enum TextureUncompress {
	normal,
	normalAl,
	normalGr
}
