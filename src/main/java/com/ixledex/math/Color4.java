package com.ixledex.math;

/**
 * RGBA colour with float components, 0 to 1 for displayable values. The byte forms are unsigned:
 * Java byte -1 stands for 255.
 */
public final class Color4 {
	public static final Color4 white = new Color4(1, 1, 1, 1);
	public static final Color4 black = new Color4(0, 0, 0, 1);
	public static final Color4 red = new Color4(1, 0, 0, 1);
	public static final Color4 green = new Color4(0, 1, 0, 1);
	public static final Color4 blue = new Color4(0, 0, 1, 1);
	
	/**
	 * Clamps to [0, 1] and rounds to 0..255, so 0.5 gives 128 (byte -128). NaN gives 0.
	 */
	public static final byte floatToByte(final float v) {
		return (byte)(v >= 1 ? 255 : v > 0 ? (int)(v * 255 + 0.5f) : 0);
	}
	
	public static final byte[] floatToByte(final byte[] store, final float r, final float g, final float b, final float a) {
		store[0] = floatToByte(r);
		store[1] = floatToByte(g);
		store[2] = floatToByte(b);
		store[3] = floatToByte(a);
		return store;
	}
	
	/**
	 * Picks one byte of an ARGB int by RGBA index: 0 red (bits 16-23), 1 green, 2 blue (bits 0-7),
	 * 3 alpha (bits 24-31).
	 */
	public static final byte intToByte(final int argb, final int index) {
		return (byte)(argb >>> (index == 3 ? 24 : 16 - 8 * index));
	}
	
	public float r;
	public float g;
	public float b;
	public float a;
	
	/**
	 * Starts with all components 0.
	 */
	public Color4() {
	}
	
	public Color4(final float r, final float g, final float b, final float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	public final Color4 set(final float r, final float g, final float b, final float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
	
	public final Color4 set(final Color4 c) {
		return this.set(c.r, c.g, c.b, c.a);
	}
	
	/**
	 * Reads r, g, b, a from the first four entries.
	 */
	public final Color4 set(final float[] rgba) {
		return this.set(rgba[0], rgba[1], rgba[2], rgba[3]);
	}
	
	/**
	 * Reads four unsigned bytes in RGBA order, so byte -1 gives 1.
	 */
	public final Color4 set(final byte[] rgba) {
		return this.set((rgba[0] & 0xFF) / 255f, (rgba[1] & 0xFF) / 255f, (rgba[2] & 0xFF) / 255f, (rgba[3] & 0xFF) / 255f);
	}
	
	/**
	 * Writes the four components as bytes in RGBA order, the inverse of set(byte[]).
	 */
	public final byte[] get(final byte[] store) {
		return floatToByte(store, this.r, this.g, this.b, this.a);
	}
}
