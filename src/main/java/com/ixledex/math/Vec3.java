package com.ixledex.math;

/**
 * Mutable 3D vector. Two-operand methods write a op b into this and return this; every input is
 * read before this is written, so an argument may be this.
 */
public final class Vec3 implements com.ixledex.util.IData<Vec3> {
	public static final Vec3 ZERO = new Vec3(0, 0, 0);
	public static final Vec3 ONE = new Vec3(1, 1, 1);
	public static final Vec3 MINUS_ONE = new Vec3(-1, -1, -1);
	public static final Vec3 AXIS_X = new Vec3(1, 0, 0);
	public static final Vec3 AXIS_Y = new Vec3(0, 1, 0);
	public static final Vec3 AXIS_Z = new Vec3(0, 0, 1);
	/** Lowest float on every axis, the start value of a box maximum. */
	public static final Vec3 MIN_VALUE = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	public static final Vec3 MAX_VALUE = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	
	public float x;
	public float y;
	public float z;
	
	public Vec3() {
	}
	
	public Vec3(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec3)) return false;
		final Vec3 v = (Vec3)o;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}
	
	/**
	 * Adding 0 turns -0 into 0, so values that equals matches hash alike.
	 */
	@Override
	public final int hashCode() {
		return (Float.hashCode(this.x + 0.0f) * 31 + Float.hashCode(this.y + 0.0f)) * 31 + Float.hashCode(this.z + 0.0f);
	}
	
	@Override
	public final String toString() {
		return "Vec3(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
	
	@Override
	public final Vec3 clone() {
		return new Vec3(this.x, this.y, this.z);
	}
	
	public final Vec3 set(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	public final Vec3 set(final Vec3 v) {
		return this.set(v.x, v.y, v.z);
	}
	
	/**
	 * Takes x, y and z and drops w.
	 */
	public final Vec3 set(final Vec4 v) {
		return this.set(v.x, v.y, v.z);
	}
	
	public final Vec3 set(final float[] v) {
		return this.set(v[0], v[1], v[2]);
	}
	
	/**
	 * Index 0 is x, 1 is y, 2 is z; any other index throws IndexOutOfBoundsException.
	 */
	public final Vec3 set(final int index, final float value) {
		switch(index) {
			case 0 -> this.x = value;
			case 1 -> this.y = value;
			case 2 -> this.z = value;
			default -> throw new IndexOutOfBoundsException(index);
		}
		return this;
	}
	
	public final float get(final int index) {
		return switch(index) {
			case 0 -> this.x;
			case 1 -> this.y;
			case 2 -> this.z;
			default -> throw new IndexOutOfBoundsException(index);
		};
	}
	
	/**
	 * Writes x, y and z into store[0..2].
	 */
	public final float[] get(final float[] store) {
		store[0] = this.x;
		store[1] = this.y;
		store[2] = this.z;
		return store;
	}
	
	public final Vec3 setX(final float x) {
		this.x = x;
		return this;
	}
	
	public final Vec3 setZero() {
		return this.set(0, 0, 0);
	}
	
	/**
	 * Sets (1, 1, 1), the neutral scale; isUnitVector tests for the same value.
	 */
	public final Vec3 setUnit() {
		return this.set(1, 1, 1);
	}
	
	/**
	 * Exact test, so a rounding error keeps the vector non-zero.
	 */
	public final boolean isZeroVector() {
		return this.x == 0 && this.y == 0 && this.z == 0;
	}
	
	/**
	 * Exact test for (1, 1, 1), the neutral scale, not for a length of one.
	 */
	public final boolean isUnitVector() {
		return this.x == 1 && this.y == 1 && this.z == 1;
	}
	
	public final Vec3 add(final float x, final float y, final float z) {
		return this.set(this.x + x, this.y + y, this.z + z);
	}
	
	public final Vec3 add(final Vec3 v) {
		return this.set(this.x + v.x, this.y + v.y, this.z + v.z);
	}
	
	public final Vec3 add(final Vec3 a, final Vec3 b) {
		return this.set(a.x + b.x, a.y + b.y, a.z + b.z);
	}
	
	/**
	 * this = a + b * scale.
	 */
	public final Vec3 addScale(final Vec3 a, final Vec3 b, final float scale) {
		return this.set(a.x + b.x*scale, a.y + b.y*scale, a.z + b.z*scale);
	}
	
	public final Vec3 subtract(final Vec3 v) {
		return this.set(this.x - v.x, this.y - v.y, this.z - v.z);
	}
	
	public final Vec3 subtract(final Vec3 a, final Vec3 b) {
		return this.set(a.x - b.x, a.y - b.y, a.z - b.z);
	}
	
	public final Vec3 multiply(final float s) {
		return this.set(this.x*s, this.y*s, this.z*s);
	}
	
	/**
	 * Component by component.
	 */
	public final Vec3 multiply(final Vec3 v) {
		return this.set(this.x*v.x, this.y*v.y, this.z*v.z);
	}
	
	public final Vec3 multiply(final Vec3 v, final float s) {
		return this.set(v.x*s, v.y*s, v.z*s);
	}
	
	public final Vec3 divide(final Vec3 v, final float s) {
		return this.set(v.x/s, v.y/s, v.z/s);
	}
	
	/**
	 * Component reciprocals, which undo a scale by v; a zero component gives Infinity.
	 */
	public final Vec3 invert(final Vec3 v) {
		return this.set(1/v.x, 1/v.y, 1/v.z);
	}
	
	public final Vec3 min(final Vec3 a, final Vec3 b) {
		return this.set(MathFunc.min(a.x, b.x), MathFunc.min(a.y, b.y), MathFunc.min(a.z, b.z));
	}
	
	public final Vec3 max(final Vec3 a, final Vec3 b) {
		return this.set(MathFunc.max(a.x, b.x), MathFunc.max(a.y, b.y), MathFunc.max(a.z, b.z));
	}
	
	public final float dot(final Vec3 v) {
		return this.x*v.x + this.y*v.y + this.z*v.z;
	}
	
	/**
	 * Right-handed: X cross Y gives Z.
	 */
	public final Vec3 cross(final Vec3 a, final Vec3 b) {
		return this.set(a.y*b.z - a.z*b.y, a.z*b.x - a.x*b.z, a.x*b.y - a.y*b.x);
	}
	
	public final float magnitudeSqr() {
		return this.x*this.x + this.y*this.y + this.z*this.z;
	}
	
	public final float magnitude() {
		return MathFunc.sqrt(this.magnitudeSqr());
	}
	
	/**
	 * Rescales to the given length keeping the direction; a zero vector stays zero.
	 */
	public final Vec3 magnitude(final float length) {
		final float len = this.magnitude();
		return len == 0 ? this : this.multiply(length/len);
	}
	
	/**
	 * Scales to unit length and returns the previous length. A zero vector is left as it is and
	 * 0 is returned.
	 */
	public final float normalize() {
		final float len = this.magnitude();
		if(len != 0) {
			this.multiply(1/len);
		}
		return len;
	}
	
	public final float distanceSqr(final Vec3 v) {
		final float dx = this.x - v.x;
		final float dy = this.y - v.y;
		final float dz = this.z - v.z;
		return dx*dx + dy*dy + dz*dz;
	}
	
	public final float distance(final Vec3 v) {
		return MathFunc.sqrt(this.distanceSqr(v));
	}
	
	/**
	 * Unsigned angle to v in DEGREES, in [0, 180], the unit of the smoothing angles it is compared
	 * with; neither vector needs unit length.
	 */
	public final float angle(final Vec3 v) {
		final float cx = this.y*v.z - this.z*v.y;
		final float cy = this.z*v.x - this.x*v.z;
		final float cz = this.x*v.y - this.y*v.x;
		return MathFunc.toDegrees(MathFunc.atan2(MathFunc.sqrt(cx*cx + cy*cy + cz*cz), this.dot(v)));
	}
	
	/**
	 * Angle in radians that turns this onto v about axis, in [-PI, PI]: positive when this cross v
	 * points along axis, so setAxisAngle(axis, angle) rotates this toward v.
	 */
	public final float angleOriented(final Vec3 v, final Vec3 axis) {
		final float cx = this.y*v.z - this.z*v.y;
		final float cy = this.z*v.x - this.x*v.z;
		final float cz = this.x*v.y - this.y*v.x;
		final float sin = MathFunc.sqrt(cx*cx + cy*cy + cz*cz);
		return MathFunc.atan2(cx*axis.x + cy*axis.y + cz*axis.z < 0 ? -sin : sin, this.dot(v));
	}
	
	/**
	 * this = the part of v along axis, axis * (v.axis) / (axis.axis); axis needs no unit length.
	 */
	public final Vec3 project(final Vec3 axis, final Vec3 v) {
		return this.multiply(axis, v.dot(axis) / axis.magnitudeSqr());
	}
	
	/**
	 * this = a + (b - a) * t; t is not clamped.
	 */
	public final Vec3 interpolate(final Vec3 a, final Vec3 b, final float t) {
		return this.set(a.x + (b.x - a.x)*t, a.y + (b.y - a.y)*t, a.z + (b.z - a.z)*t);
	}
	
	/**
	 * Same result as interpolate.
	 */
	public final Vec3 interpolateNoCheck(final Vec3 a, final Vec3 b, final float t) {
		return this.interpolate(a, b, t);
	}
	
	/**
	 * Writes this + (v - this) * t into store[index..index+2], leaving this unchanged. Neither t
	 * nor the index is checked.
	 */
	public final void interpolateNoCheck(final Vec3 v, final float t, final float[] store, final int index) {
		store[index] = this.x + (v.x - this.x)*t;
		store[index + 1] = this.y + (v.y - this.y)*t;
		store[index + 2] = this.z + (v.z - this.z)*t;
	}
}
