package com.ixledex.math;

/**
 * RGB colour with float components, 0 to 1 for displayable values.
 */
public final class Color3 {
	public float r;
	public float g;
	public float b;
	
	/**
	 * Starts as black.
	 */
	public Color3() {
	}
	
	public Color3(final float r, final float g, final float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
	
	public final Color3 set(final float r, final float g, final float b) {
		this.r = r;
		this.g = g;
		this.b = b;
		return this;
	}
	
	public final Color3 set(final Color3 c) {
		return this.set(c.r, c.g, c.b);
	}
	
	/**
	 * Takes red, green and blue and drops alpha.
	 */
	public final Color3 set(final Color4 c) {
		return this.set(c.r, c.g, c.b);
	}
}
