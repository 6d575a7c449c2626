/*
 * A pixel rectangle of the window that builds on Area's x, y, width and height, and sets or copies
 * those fields in place.
 */
package com.ixledex.camera;

import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The rectangle of the window that a view draws to, in pixels.
 */
public final class Viewport extends Area {
	public Viewport() {
	}
	
	public Viewport(final int x, final int y, final int width, final int height) {
		super(x, y, width, height);
	}
	
	/**
	 * Returns this so that calls can be chained; width and height are left as they are.
	 */
	public Viewport setLocation(final int x, final int y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	/**
	 * Fills the caller's object and returns it, so one object can be reused instead of allocating
	 * a new one.
	 */
	public Point getLocation(final Point out) {
		out.x = this.x;
		out.y = this.y;
		return out;
	}
	
	public Size getSize(final Size out) {
		out.width = this.width;
		out.height = this.height;
		return out;
	}
}
