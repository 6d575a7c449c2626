/*
 * Mutable integer x, y pair with public fields; both set methods return this, so calls can be
 * chained, and clone makes an independent copy.
 */
package com.ixledex.math;

/**
 * Integer 2D point, in pixels for the UI and windows.
 */
public final class Point {
	public int x;
	public int y;
	
	public Point() {
	}
	
	public Point(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final Point clone() {
		return new Point(this.x, this.y);
	}
	
	public final int getX() {
		return this.x;
	}
	
	public final int getY() {
		return this.y;
	}
	
	public final Point set(final Point p) {
		return this.set(p.x, p.y);
	}
	
	public final Point set(final int x, final int y) {
		this.x = x;
		this.y = y;
		return this;
	}
}
