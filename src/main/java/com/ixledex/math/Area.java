package com.ixledex.math;

/**
 * Integer rectangle from (x, y), width wide and height high. An area with a width or height of 0
 * or less is empty: it intersects nothing.
 */
public class Area {
	public int x;
	public int y;
	public int width;
	public int height;
	
	public Area() {
	}
	
	public Area(final int x, final int y, final int width, final int height) {
		this.set(x, y, width, height);
	}
	
	public Area set(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}
	
	public Area set(final Area area) {
		return this.set(area.x, area.y, area.width, area.height);
	}
	
	public Area setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
		return this;
	}
	
	/**
	 * Sets the area from its edges: x0 to x1 across and y0 to y1 down, x1 and y1 excluded.
	 */
	public Area setPoints(final int x0, final int x1, final int y0, final int y1) {
		return this.set(x0, y0, x1 - x0, y1 - y0);
	}
	
	/**
	 * The y just past the area, y + height.
	 */
	public int getY2() {
		return this.y + this.height;
	}
	
	/**
	 * True when both areas are non-empty and share at least one pixel; neither is changed. Areas
	 * that only touch at an edge do not intersect.
	 */
	public boolean intersectWith(final Area area) {
		return MathFunc.max(this.x, area.x) < MathFunc.min(this.x + this.width, area.x + area.width)
				&& MathFunc.max(this.y, area.y) < MathFunc.min(this.y + this.height, area.y + area.height);
	}
	
	/**
	 * Shrinks this to its overlap with area and tells whether that is non-empty. Without overlap,
	 * the width or height becomes 0 and false is returned.
	 */
	public boolean intersection(final Area area) {
		final int x0 = MathFunc.max(this.x, area.x);
		final int y0 = MathFunc.max(this.y, area.y);
		final int x1 = MathFunc.min(this.x + this.width, area.x + area.width);
		final int y1 = MathFunc.min(this.y + this.height, area.y + area.height);
		this.set(x0, y0, MathFunc.max(x1 - x0, 0), MathFunc.max(y1 - y0, 0));
		return this.width > 0 && this.height > 0;
	}
	
	/**
	 * True when this lies inside area, edges included.
	 */
	public boolean isIncludedIn(final Area area) {
		return this.x >= area.x && this.y >= area.y
				&& this.x + this.width <= area.x + area.width && this.y + this.height <= area.y + area.height;
	}
}
