package com.ixledex.math;

/**
 * Rotation quaternion (x, y, z, w), with w the scalar part. A unit quaternion turns vectors like
 * the column-major matrix that getMatrix3x3 writes, and multiply(a, b) equals the matrix product
 * a*b, so b acts first. Angles are in radians and turn counter-clockwise about their axis, as in
 * Mat4x4.setAxisAngle.
 */
public final class Quat {
	public float x;
	public float y;
	public float z;
	public float w;
	
	/**
	 * Starts as the identity rotation.
	 */
	public Quat() {
		this.w = 1;
	}
	
	public Quat(final float x, final float y, final float z, final float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	@Override
	public final Quat clone() {
		return new Quat(this.x, this.y, this.z, this.w);
	}
	
	public final float getX() {
		return this.x;
	}
	
	public final float getY() {
		return this.y;
	}
	
	public final float getZ() {
		return this.z;
	}
	
	public final float getW() {
		return this.w;
	}
	
	public final Quat set(final float x, final float y, final float z, final float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	public final Quat set(final Quat q) {
		return this.set(q.x, q.y, q.z, q.w);
	}
	
	public final Quat setIdentity() {
		return this.set(0, 0, 0, 1);
	}
	
	/**
	 * Exact comparison; w of -1 also counts, since it turns nothing either.
	 */
	public final boolean isIdentity() {
		return this.x == 0 && this.y == 0 && this.z == 0 && (this.w == 1 || this.w == -1);
	}
	
	/**
	 * Euclidean distance of the components, taking the nearer of q and -q since both are the same
	 * rotation. Equal rotations give 0.
	 */
	public final float distance(final Quat q) {
		final float dx = this.x - q.x, dy = this.y - q.y, dz = this.z - q.z, dw = this.w - q.w;
		final float sx = this.x + q.x, sy = this.y + q.y, sz = this.z + q.z, sw = this.w + q.w;
		return MathFunc.sqrt(MathFunc.min(dx*dx + dy*dy + dz*dz + dw*dw, sx*sx + sy*sy + sz*sz + sw*sw));
	}
	
	/**
	 * The axis is normalized here; a zero axis gives the identity.
	 */
	public final Quat setAxisAngle(final Vec3 axis, final float angle) {
		final float len = MathFunc.sqrt(axis.x*axis.x + axis.y*axis.y + axis.z*axis.z);
		if(len == 0) {
			return this.setIdentity();
		}
		final float s = MathFunc.sin(angle * 0.5f) / len;
		return this.set(axis.x * s, axis.y * s, axis.z * s, MathFunc.cos(angle * 0.5f));
	}
	
	/**
	 * Returns the angle in [0, pi] and stores the unit axis, taking the short way round (q and -q
	 * give the same result). A rotation of zero stores the X axis, so the axis is never NaN.
	 */
	public final float getAxisAngle(final Vec3 axis) {
		final float sign = this.w < 0 ? -1 : 1;
		final float s = MathFunc.sqrt(this.x*this.x + this.y*this.y + this.z*this.z);
		if(s == 0) {
			axis.set(1, 0, 0);
			return 0;
		}
		final float inv = sign / s;
		axis.set(this.x * inv, this.y * inv, this.z * inv);
		return 2 * MathFunc.atan2(s, this.w * sign);
	}
	
	/**
	 * Same rotation as Mat4x4.setAnglesXYZ: Rx * Ry * Rz, so z acts first.
	 */
	public final Quat setAnglesXYZ(final float x, final float y, final float z) {
		final float cx = MathFunc.cos(x * 0.5f), sx = MathFunc.sin(x * 0.5f);
		final float cy = MathFunc.cos(y * 0.5f), sy = MathFunc.sin(y * 0.5f);
		final float cz = MathFunc.cos(z * 0.5f), sz = MathFunc.sin(z * 0.5f);
		this.set(sx, 0, 0, cx);
		return this.multiplyComponents(0, sy, 0, cy).multiplyComponents(0, 0, sz, cz);
	}
	
	/**
	 * Same rotation as Mat4x4.setAnglesZYX: Rz * Ry * Rx, so x acts first.
	 */
	public final Quat setAnglesZYX(final float x, final float y, final float z) {
		final float cx = MathFunc.cos(x * 0.5f), sx = MathFunc.sin(x * 0.5f);
		final float cy = MathFunc.cos(y * 0.5f), sy = MathFunc.sin(y * 0.5f);
		final float cz = MathFunc.cos(z * 0.5f), sz = MathFunc.sin(z * 0.5f);
		this.set(0, 0, sz, cz);
		return this.multiplyComponents(0, sy, 0, cy).multiplyComponents(sx, 0, 0, cx);
	}
	
	/**
	 * Shortest rotation turning the direction of from onto the direction of to. Opposite vectors
	 * give a half turn about an axis perpendicular to from; a zero vector gives the identity.
	 */
	public final Quat setVectorRotation(final Vec3 from, final Vec3 to) {
		final float lf = MathFunc.sqrt(from.x*from.x + from.y*from.y + from.z*from.z);
		final float lt = MathFunc.sqrt(to.x*to.x + to.y*to.y + to.z*to.z);
		if(lf == 0 || lt == 0) {
			return this.setIdentity();
		}
		final float dot = (from.x*to.x + from.y*to.y + from.z*to.z) / (lf * lt);
		if(dot < -0.999999f) {
			// any axis perpendicular to from: cross with the coordinate axis least aligned to it
			final boolean useX = MathFunc.abs(from.x) < MathFunc.abs(from.y) && MathFunc.abs(from.x) < MathFunc.abs(from.z);
			final boolean useY = !useX && MathFunc.abs(from.y) < MathFunc.abs(from.z);
			final float ax = useX ? 1 : 0, ay = useY ? 1 : 0, az = useX || useY ? 0 : 1;
			return this.set(from.y*az - from.z*ay, from.z*ax - from.x*az, from.x*ay - from.y*ax, 0).normalize();
		}
		// (cross, 1 + cos) normalized is the half-angle quaternion
		return this.set((from.y*to.z - from.z*to.y) / (lf * lt), (from.z*to.x - from.x*to.z) / (lf * lt),
				(from.x*to.y - from.y*to.x) / (lf * lt), 1 + dot).normalize();
	}
	
	/**
	 * Splits this into swing * twist, where twist turns about axis (a unit vector) and swing about
	 * an axis perpendicular to it. With no part along axis (a half turn about a perpendicular
	 * axis), twist is the identity.
	 */
	public final void getTwistDecomposition(final Quat swing, final Quat twist, final Vec3 axis) {
		final float d = this.x*axis.x + this.y*axis.y + this.z*axis.z;
		twist.set(axis.x * d, axis.y * d, axis.z * d, this.w);
		if(twist.x*twist.x + twist.y*twist.y + twist.z*twist.z + twist.w*twist.w < 1e-12f) {
			twist.setIdentity();
		} else {
			twist.normalize();
		}
		final float tx = -twist.x, ty = -twist.y, tz = -twist.z, tw = twist.w;
		swing.set(this).multiplyComponents(tx, ty, tz, tw);
	}
	
	private Quat normalize() {
		final float len = MathFunc.sqrt(this.x*this.x + this.y*this.y + this.z*this.z + this.w*this.w);
		if(len != 0) {
			final float inv = 1 / len;
			this.set(this.x * inv, this.y * inv, this.z * inv, this.w * inv);
		}
		return this;
	}
	
	/**
	 * Negates the vector part in place, the inverse of a unit quaternion.
	 */
	public final Quat conjugate() {
		return this.set(-this.x, -this.y, -this.z, this.w);
	}
	
	/**
	 * Inverse in place, also right for quaternions that are not unit length.
	 */
	public final Quat invert() {
		final float n = this.x*this.x + this.y*this.y + this.z*this.z + this.w*this.w;
		final float inv = n == 0 ? 0 : 1 / n;
		return this.set(-this.x * inv, -this.y * inv, -this.z * inv, this.w * inv);
	}
	
	/**
	 * this = a * b. All components are read first, so this may be a or b.
	 */
	public final Quat multiply(final Quat a, final Quat b) {
		final float bx = b.x, by = b.y, bz = b.z, bw = b.w;
		return this.set(a).multiplyComponents(bx, by, bz, bw);
	}
	
	/**
	 * this = a * inverse(b), the rotation that turns b into a: multiply(result, b) gives a back.
	 */
	public final Quat divide(final Quat a, final Quat b) {
		final float n = b.x*b.x + b.y*b.y + b.z*b.z + b.w*b.w;
		final float inv = n == 0 ? 0 : 1 / n;
		final float bx = -b.x * inv, by = -b.y * inv, bz = -b.z * inv, bw = b.w * inv;
		return this.set(a).multiplyComponents(bx, by, bz, bw);
	}
	
	/**
	 * this = this * (bx, by, bz, bw).
	 */
	private Quat multiplyComponents(final float bx, final float by, final float bz, final float bw) {
		final float ax = this.x, ay = this.y, az = this.z, aw = this.w;
		return this.set(aw*bx + ax*bw + ay*bz - az*by,
				aw*by - ax*bz + ay*bw + az*bx,
				aw*bz + ax*by - ay*bx + az*bw,
				aw*bw - ax*bx - ay*by - az*bz);
	}
	
	/**
	 * Turns v by this rotation (this must be unit length). v is read first, so store may be v.
	 */
	public final Vec3 rotate(final Vec3 store, final Vec3 v) {
		return rotate(store, v, this.x, this.y, this.z, this.w);
	}
	
	/**
	 * Turns v by the inverse rotation, the transpose of the rotation matrix.
	 */
	public final Vec3 rotateTransposed(final Vec3 store, final Vec3 v) {
		return rotate(store, v, -this.x, -this.y, -this.z, this.w);
	}
	
	private static Vec3 rotate(final Vec3 store, final Vec3 v, final float qx, final float qy, final float qz, final float qw) {
		// v + 2w (q x v) + 2 q x (q x v)
		final float vx = v.x, vy = v.y, vz = v.z;
		final float tx = 2 * (qy*vz - qz*vy);
		final float ty = 2 * (qz*vx - qx*vz);
		final float tz = 2 * (qx*vy - qy*vx);
		store.set(vx + qw*tx + qy*tz - qz*ty, vy + qw*ty + qz*tx - qx*tz, vz + qw*tz + qx*ty - qy*tx);
		return store;
	}
	
	/**
	 * Spherical interpolation from a (alpha 0) to b (alpha 1) along the shorter arc, so b may be
	 * negated. Nearly equal rotations are blended linearly and normalized. this may be a or b.
	 */
	public final Quat slerp(final Quat a, final Quat b, final float alpha) {
		float bx = b.x, by = b.y, bz = b.z, bw = b.w;
		float cos = a.x*bx + a.y*by + a.z*bz + a.w*bw;
		if(cos < 0) {
			cos = -cos;
			bx = -bx; by = -by; bz = -bz; bw = -bw;
		}
		float ka = 1 - alpha;
		float kb = alpha;
		if(cos < 0.9995f) {
			final float theta = MathFunc.acos(cos);
			final float inv = 1 / MathFunc.sin(theta);
			ka = MathFunc.sin(ka * theta) * inv;
			kb = MathFunc.sin(kb * theta) * inv;
		}
		this.set(a.x*ka + bx*kb, a.y*ka + by*kb, a.z*ka + bz*kb, a.w*ka + bw*kb);
		return this.normalize();
	}
	
	/**
	 * Writes the rotation into the 3x3 of m only; translation and bottom row are kept.
	 */
	public final Mat4x4 getMatrix3x3(final Mat4x4 m) {
		m.setIdentity3x3();
		return multiply(m, m, this);
	}
	
	/**
	 * Reads the 3x3 of m, which must be a rotation (orthonormal, determinant 1); the result is
	 * normalized.
	 */
	public final Quat setRotationMatrix(final Mat4x4 m) {
		final float[] a = m.m;
		final float trace = a[0] + a[5] + a[10];
		// Take the largest of w, x, y, z first so the division is well conditioned.
		if(trace > 0) {
			final float s = 0.5f / MathFunc.sqrt(trace + 1);
			this.set((a[6] - a[9]) * s, (a[8] - a[2]) * s, (a[1] - a[4]) * s, 0.25f / s);
		} else if(a[0] > a[5] && a[0] > a[10]) {
			final float s = 0.5f / MathFunc.sqrt(1 + a[0] - a[5] - a[10]);
			this.set(0.25f / s, (a[4] + a[1]) * s, (a[8] + a[2]) * s, (a[6] - a[9]) * s);
		} else if(a[5] > a[10]) {
			final float s = 0.5f / MathFunc.sqrt(1 + a[5] - a[0] - a[10]);
			this.set((a[4] + a[1]) * s, 0.25f / s, (a[9] + a[6]) * s, (a[8] - a[2]) * s);
		} else {
			final float s = 0.5f / MathFunc.sqrt(1 + a[10] - a[0] - a[5]);
			this.set((a[8] + a[2]) * s, (a[9] + a[6]) * s, 0.25f / s, (a[1] - a[4]) * s);
		}
		return this.normalize();
	}
	
	/**
	 * store = the 3x3 of m times the rotation of q; translation and bottom row are copied from m.
	 * store may be m.
	 */
	public static final Mat4x4 multiply(final Mat4x4 store, final Mat4x4 m, final Quat q) {
		if(store != m) {
			store.set(m);
		}
		final float[] s = store.m;
		final float xx = q.x*q.x, yy = q.y*q.y, zz = q.z*q.z;
		final float xy = q.x*q.y, xz = q.x*q.z, yz = q.y*q.z;
		final float wx = q.w*q.x, wy = q.w*q.y, wz = q.w*q.z;
		final float r0 = 1 - 2*(yy + zz),  r4 = 2*(xy - wz),      r8 = 2*(xz + wy);
		final float r1 = 2*(xy + wz),      r5 = 1 - 2*(xx + zz),  r9 = 2*(yz - wx);
		final float r2 = 2*(xz - wy),      r6 = 2*(yz + wx),      r10 = 1 - 2*(xx + yy);
		for(int i = 0; i < 3; ++i) {
			final float a0 = s[i], a4 = s[i + 4], a8 = s[i + 8];
			s[i] = a0*r0 + a4*r1 + a8*r2;
			s[i + 4] = a0*r4 + a4*r5 + a8*r6;
			s[i + 8] = a0*r8 + a4*r9 + a8*r10;
		}
		return store;
	}
	
	/**
	 * This quaternion is the camera orientation in the world, so the view matrix holds its
	 * transpose: its rows are the camera axes and the camera looks down its own -Z.
	 */
	public final Mat4x4 getLookAtMatrix(final Mat4x4 m) {
		this.getMatrix3x3(m);
		m.transpose3x3();
		return m;
	}
	
	/**
	 * Inverse of getLookAtMatrix: reads the camera orientation from the view matrix's 3x3.
	 */
	public final Quat setLookAtMatrix(final Mat4x4 m) {
		this.setRotationMatrix(m);
		return this.conjugate();
	}
	
	/**
	 * Matches Mat4x4.getLookAtLeft: the camera's -X axis.
	 */
	public final Vec3 getLookAtLeft(final Vec3 store) {
		store.set(-1, 0, 0);
		return this.rotate(store, store);
	}
	
	public final Vec3 getLookAtUp(final Vec3 store) {
		store.set(0, 1, 0);
		return this.rotate(store, store);
	}
	
	/**
	 * Matches Mat4x4.getLookAtForward: the camera's -Z axis.
	 */
	public final Vec3 getLookAtForward(final Vec3 store) {
		store.set(0, 0, -1);
		return this.rotate(store, store);
	}
}
