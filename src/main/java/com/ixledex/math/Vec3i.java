package com.ixledex.math;

/**
 * Mutable triple of ints, for sizes and grid directions; equals and hashCode compare values.
 */
public final class Vec3i {
	/** Unit steps toward the six faces of a grid cell. */
	public static final Vec3i X_NEG = new Vec3i(-1, 0, 0);
	public static final Vec3i X_POS = new Vec3i(1, 0, 0);
	public static final Vec3i Y_NEG = new Vec3i(0, -1, 0);
	public static final Vec3i Y_POS = new Vec3i(0, 1, 0);
	public static final Vec3i Z_NEG = new Vec3i(0, 0, -1);
	public static final Vec3i Z_POS = new Vec3i(0, 0, 1);
	
	public int x;
	public int y;
	public int z;
	
	public Vec3i(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof Vec3i)) return false;
		final Vec3i v = (Vec3i)o;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}
	
	@Override
	public final int hashCode() {
		return (this.x * 31 + this.y) * 31 + this.z;
	}
	
	@Override
	public final String toString() {
		return "Vec3i(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
	
	@Override
	public final Vec3i clone() {
		return new Vec3i(this.x, this.y, this.z);
	}
	
	/**
	 * Index 0 is x, 1 is y, 2 is z; any other index throws IndexOutOfBoundsException.
	 */
	public final int get(final int index) {
		return switch(index) {
			case 0 -> this.x;
			case 1 -> this.y;
			case 2 -> this.z;
			default -> throw new IndexOutOfBoundsException(index);
		};
	}
}
