package com.ixledex.math;

/**
 * Mutable pair of ints; equals and hashCode compare values, so it can key hash sets.
 */
public final class Vec2i {
	public int x;
	public int y;
	
	public Vec2i() {
	}
	
	public Vec2i(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec2i)) return false;
		final Vec2i v = (Vec2i)o;
		return this.x == v.x && this.y == v.y;
	}
	
	@Override
	public final int hashCode() {
		return this.x * 31 + this.y;
	}
	
	@Override
	public final String toString() {
		return "Vec2i(" + this.x + ", " + this.y + ")";
	}
	
	public final Vec2i set(final int x, final int y) {
		this.x = x;
		this.y = y;
		return this;
	}
}
