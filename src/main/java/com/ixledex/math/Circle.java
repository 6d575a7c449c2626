package com.ixledex.math;

/**
 * Circle in 3D space: the points of the plane through center, normal to normal, at radius from
 * center.
 */
public final class Circle {
	public final Vec3 center = new Vec3();
	public final Vec3 normal = new Vec3();
	public float radius;
	
	/**
	 * The vectors are copied and normal is normalized.
	 */
	public Circle(final Vec3 center, final Vec3 normal, final float radius) {
		this.center.set(center.x, center.y, center.z);
		final float len = MathFunc.sqrt(normal.x*normal.x + normal.y*normal.y + normal.z*normal.z);
		final float inv = len == 0 ? 0 : 1 / len;
		this.normal.set(normal.x * inv, normal.y * inv, normal.z * inv);
		this.radius = radius;
	}
	
	public final Plane getPlane(final Plane store) {
		return store.setFromNormal(this.normal, this.center);
	}
	
	/**
	 * Nearest point of the circle to p. When p lies on the axis every point is as near; a point
	 * along an axis perpendicular to the normal is taken. store may be p.
	 */
	public final Vec3 projectPoint(final Vec3 store, final Vec3 p) {
		final float px = p.x - this.center.x, py = p.y - this.center.y, pz = p.z - this.center.z;
		final float h = px*this.normal.x + py*this.normal.y + pz*this.normal.z;
		float rx = px - this.normal.x * h, ry = py - this.normal.y * h, rz = pz - this.normal.z * h;
		float len = MathFunc.sqrt(rx*rx + ry*ry + rz*rz);
		if(len < 1e-12f) {
			// normal cross the coordinate axis least aligned with it
			final boolean useX = MathFunc.abs(this.normal.x) <= MathFunc.abs(this.normal.y) && MathFunc.abs(this.normal.x) <= MathFunc.abs(this.normal.z);
			rx = useX ? 0 : this.normal.y;
			ry = useX ? this.normal.z : -this.normal.x;
			rz = useX ? -this.normal.y : 0;
			len = MathFunc.sqrt(rx*rx + ry*ry + rz*rz);
		}
		final float k = this.radius / len;
		store.set(this.center.x + rx * k, this.center.y + ry * k, this.center.z + rz * k);
		return store;
	}
}
