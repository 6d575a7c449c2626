package com.ixledex.math;

/**
 * Plane a*x + b*y + c*z + d = 0 with a unit normal (a, b, c), so distance gives signed lengths:
 * positive on the side the normal points to.
 */
public final class Plane {
	private final Vec3 normal = new Vec3(0, 0, 1);
	private float d;
	
	/**
	 * The normal is scaled to unit length and d with it, so the plane itself is unchanged.
	 */
	public final Plane set(final float a, final float b, final float c, final float d) {
		final float len = MathFunc.sqrt(a*a + b*b + c*c);
		final float inv = len == 0 ? 0 : 1 / len;
		this.normal.set(a * inv, b * inv, c * inv);
		this.d = d * inv;
		return this;
	}
	
	/**
	 * Plane through point, facing along normal (normalized here).
	 */
	public final Plane setFromNormal(final Vec3 normal, final Vec3 point) {
		return this.set(normal.x, normal.y, normal.z, -(normal.x*point.x + normal.y*point.y + normal.z*point.z));
	}
	
	/**
	 * Plane through point containing both directions; the normal is a cross b.
	 */
	public final Plane setFromDirections(final Vec3 a, final Vec3 b, final Vec3 point) {
		final float nx = a.y*b.z - a.z*b.y;
		final float ny = a.z*b.x - a.x*b.z;
		final float nz = a.x*b.y - a.y*b.x;
		return this.set(nx, ny, nz, -(nx*point.x + ny*point.y + nz*point.z));
	}
	
	/**
	 * The plane's own unit normal, not a copy.
	 */
	public final Vec3 getNormal() {
		return this.normal;
	}
	
	public final float getA() {
		return this.normal.x;
	}
	
	public final float getB() {
		return this.normal.y;
	}
	
	public final float getC() {
		return this.normal.z;
	}
	
	public final float getD() {
		return this.d;
	}
	
	/**
	 * Signed distance of p: positive in front, negative behind, 0 on the plane.
	 */
	public final float distance(final Vec3 p) {
		return this.normal.x*p.x + this.normal.y*p.y + this.normal.z*p.z + this.d;
	}
	
	/**
	 * Nearest point of the plane to p. store may be p.
	 */
	public final Vec3 projectPoint(final Vec3 store, final Vec3 p) {
		final float dist = this.distance(p);
		store.set(p.x - this.normal.x * dist, p.y - this.normal.y * dist, p.z - this.normal.z * dist);
		return store;
	}
	
	/**
	 * Ray from point along direction only forward; see the other overload.
	 */
	public final boolean projectAlongDirection(final Vec3 store, final Vec3 point, final Vec3 direction) {
		return this.projectAlongDirection(store, point, direction, false);
	}
	
	/**
	 * Where the line from point along direction meets the plane. With bothWays false only the
	 * forward half counts. Returns false and leaves store as it is when the direction is parallel
	 * to the plane or the hit lies behind. store may be point or direction.
	 */
	public final boolean projectAlongDirection(final Vec3 store, final Vec3 point, final Vec3 direction, final boolean bothWays) {
		final float dx = direction.x, dy = direction.y, dz = direction.z;
		final float den = this.normal.x*dx + this.normal.y*dy + this.normal.z*dz;
		if(den == 0) {
			return false;
		}
		final float t = -this.distance(point) / den;
		if(t < 0 && !bothWays) {
			return false;
		}
		store.set(point.x + dx * t, point.y + dy * t, point.z + dz * t);
		return true;
	}
}
