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
	
	public final Color3 multiply(final Color3 c, final float s) {
		return this.set(c.r * s, c.g * s, c.b * s);
	}
	
	/** Each component limited to [min, max]. */
	public final Color3 clamp(final float min, final float max) {
		return this.set(MathFunc.clamp(this.r, min, max), MathFunc.clamp(this.g, min, max), MathFunc.clamp(this.b, min, max));
	}
}
