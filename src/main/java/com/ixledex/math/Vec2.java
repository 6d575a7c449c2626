package com.ixledex.math;

/**
 * Mutable 2D vector, for texture coordinates and screen positions. Mutators return this.
 */
public final class Vec2 {
	public float x;
	public float y;
	
	public Vec2() {
	}
	
	public Vec2(final float x, final float y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec2)) return false;
		final Vec2 v = (Vec2)o;
		return this.x == v.x && this.y == v.y;
	}
	
	/**
	 * Adding 0 turns -0 into 0, so values that equals matches hash alike.
	 */
	@Override
	public final int hashCode() {
		return Float.hashCode(this.x + 0.0f) * 31 + Float.hashCode(this.y + 0.0f);
	}
	
	@Override
	public final String toString() {
		return "Vec2(" + this.x + ", " + this.y + ")";
	}
	
	@Override
	public final Vec2 clone() {
		return new Vec2(this.x, this.y);
	}
	
	public final Vec2 set(final float x, final float y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	public final Vec2 add(final Vec2 v) {
		return this.set(this.x + v.x, this.y + v.y);
	}
	
	public final Vec2 subtract(final Vec2 v) {
		return this.set(this.x - v.x, this.y - v.y);
	}
	
	/**
	 * this = a + (b - a) * t; t is not clamped.
	 */
	public final Vec2 interpolate(final Vec2 a, final Vec2 b, final float t) {
		return this.set(a.x + (b.x - a.x)*t, a.y + (b.y - a.y)*t);
	}
	
	/**
	 * Writes this + (v - this) * t into store[index] and store[index+1], leaving this unchanged.
	 */
	public final void interpolateNoCheck(final Vec2 v, final float t, final float[] store, final int index) {
		store[index] = this.x + (v.x - this.x)*t;
		store[index + 1] = this.y + (v.y - this.y)*t;
	}
	
	/**
	 * Like interpolateNoCheck, then each result is scaled and offset: x * scaleX + offsetX.
	 */
	public final void interpolateScaleAddNoCheck(final Vec2 v, final float t, final float scaleX, final float scaleY,
			final float offsetX, final float offsetY, final float[] store, final int index) {
		store[index] = (this.x + (v.x - this.x)*t) * scaleX + offsetX;
		store[index + 1] = (this.y + (v.y - this.y)*t) * scaleY + offsetY;
	}
}
