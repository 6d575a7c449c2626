package com.ixledex.math;

/**
 * Mutable 4D vector, used for homogeneous points and planes (x, y, z normal, w distance).
 * Two-operand methods write a op b into this and return this.
 */
public final class Vec4 {
	public float x;
	public float y;
	public float z;
	public float w;
	
	public Vec4() {
	}
	
	public Vec4(final float x, final float y, final float z, final float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public Vec4(final Vec3 v, final float w) {
		this(v.x, v.y, v.z, w);
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec4)) return false;
		final Vec4 v = (Vec4)o;
		return this.x == v.x && this.y == v.y && this.z == v.z && this.w == v.w;
	}
	
	/**
	 * Adding 0 turns -0 into 0, so values that equals matches hash alike.
	 */
	@Override
	public final int hashCode() {
		return ((Float.hashCode(this.x + 0.0f) * 31 + Float.hashCode(this.y + 0.0f)) * 31 + Float.hashCode(this.z + 0.0f)) * 31 + Float.hashCode(this.w + 0.0f);
	}
	
	@Override
	public final String toString() {
		return "Vec4(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}
	
	@Override
	public final Vec4 clone() {
		return new Vec4(this.x, this.y, this.z, this.w);
	}
	
	public final Vec4 set(final float x, final float y, final float z, final float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	public final Vec4 set(final Vec4 v) {
		return this.set(v.x, v.y, v.z, v.w);
	}
	
	public final Vec4 set(final Vec3 v, final float w) {
		return this.set(v.x, v.y, v.z, w);
	}
	
	public final Vec4 subtract(final Vec4 a, final Vec4 b) {
		return this.set(a.x - b.x, a.y - b.y, a.z - b.z, a.w - b.w);
	}
	
	public final Vec4 multiply(final Vec4 v, final float s) {
		return this.set(v.x*s, v.y*s, v.z*s, v.w*s);
	}
	
	public final Vec4 divide(final Vec4 v, final float s) {
		return this.set(v.x/s, v.y/s, v.z/s, v.w/s);
	}
	
	/**
	 * All four components, so a plane dotted with a point of w 1 gives its signed distance term.
	 */
	public final float dot(final Vec4 v) {
		return this.x*v.x + this.y*v.y + this.z*v.z + this.w*v.w;
	}
}
