package com.ixledex.math;

/**
 * Mutable quadruple of ints, e.g. an 8-bit RGBA colour or four insets; equals and hashCode
 * compare values, so it can key hash maps.
 */
public final class Vec4i {
	public int x;
	public int y;
	public int z;
	public int w;
	
	public Vec4i() {
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec4i)) return false;
		final Vec4i v = (Vec4i)o;
		return this.x == v.x && this.y == v.y && this.z == v.z && this.w == v.w;
	}
	
	@Override
	public final int hashCode() {
		return ((this.x * 31 + this.y) * 31 + this.z) * 31 + this.w;
	}
	
	@Override
	public final String toString() {
		return "Vec4i(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}
	
	public final Vec4i set(final int x, final int y, final int z, final int w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
}
