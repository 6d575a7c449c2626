package com.ixledex.math;

/**
 * Infinite line through origin along a unit direction.
 */
public final class Line {
	public final Vec3 origin = new Vec3();
	public final Vec3 direction = new Vec3(1, 0, 0);
	
	/**
	 * direction is normalized here, so distanceAlongLine measures true lengths.
	 */
	public final Line setDirection(final Vec3 origin, final Vec3 direction) {
		this.origin.set(origin.x, origin.y, origin.z);
		final float len = MathFunc.sqrt(direction.x*direction.x + direction.y*direction.y + direction.z*direction.z);
		final float inv = len == 0 ? 0 : 1 / len;
		this.direction.set(direction.x * inv, direction.y * inv, direction.z * inv);
		return this;
	}
	
	/**
	 * Signed distance from origin to the foot of p on the line; negative behind origin.
	 */
	public final float distanceAlongLine(final Vec3 p) {
		return (p.x - this.origin.x) * this.direction.x + (p.y - this.origin.y) * this.direction.y + (p.z - this.origin.z) * this.direction.z;
	}
}
