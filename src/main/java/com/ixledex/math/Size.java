package com.ixledex.math;

/**
 * Integer width and height. Equal sizes are equal objects, so lists of sizes can drop duplicates.
 */
public final class Size {
	public int width;
	public int height;
	
	public Size() {
	}
	
	public Size(final int width, final int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public final boolean equals(final Object o) {
		return o instanceof Size s && s.width == this.width && s.height == this.height;
	}
	
	@Override
	public final int hashCode() {
		return 31 * this.width + this.height;
	}
}
