/*
 * Holds a 4x4 float matrix in a flat 16-entry array laid out column by column, and supplies the
 * transform math a 3D renderer needs: affine composition, inversion, Euler-angle and axis-angle
 * rotation, look-at view matrices, perspective, orthographic and pick projections, and an oblique
 * near-plane adjustment. Most mutators write into this instance and return it, so calls chain. The
 * matrix products, transposes and inverses read their inputs into locals before writing, which
 * lets the receiver also be an argument. Pooled temporaries from MemoryAllocator are handed back
 * with free before the method returns. Methods with a 3x3 suffix touch only the upper-left
 * rotation-and-scale block and leave translation and the bottom row alone.
 */
package com.ixledex.math;

import com.ixledex.camera.Viewport;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IValueCopy;

import java.util.Arrays;

public final class Mat4x4 implements IValueCopy<Mat4x4> {
	/**
	 * The new array starts all zero, and only indices 0, 5, 10 and 15 are set; in the column
	 * layout these are the four diagonal entries.
	 */
	public static final Mat4x4 identity() {
		final Mat4x4 identity = new Mat4x4();
		identity.m[0] = 1.0f;
		identity.m[5] = 1.0f;
		identity.m[10] = 1.0f;
		identity.m[15] = 1.0f;
		return identity;
	}
	
	/**
	 * Each slot gets its own identity instance, so no two elements share a backing array. A count
	 * of 0 gives an empty array, and a negative count makes the array allocation throw
	 * NegativeArraySizeException.
	 */
	public static final Mat4x4[] allocate(final int count) {
		final Mat4x4[] mem = new Mat4x4[count];
		
		for(int i = 0; i < count; ++i) {
			mem[i] = Mat4x4.identity();
		}
		
		return mem;
	}
	
	/**
	 * Entry index is column*4 + row, so indices 12, 13 and 14 hold the translation and 3, 7, 11
	 * and 15 hold the bottom row. The reference is final, but every mutator and any caller can
	 * write the contents.
	 */
	public final float[] m;
	
	/**
	 * Starts as the all-zero matrix, not the identity; use identity() or setIdentity() when a
	 * neutral transform is wanted.
	 */
	public Mat4x4() {
		this.m = new float[16];
	}
	
	/**
	 * Rejects a null or non-16 array, then keeps the caller's array itself as the backing store.
	 * Later writes to that array therefore change this matrix, and the reverse also holds.
	 */
	public Mat4x4(final float... m) throws IllegalArgumentException {
		if(m == null || m.length != 16) throw new IllegalArgumentException();
		this.m = m;
	}
	
	
	/**
	 * Entries are compared with ==, so -0 and +0 count as equal, while a matrix holding NaN equals
	 * only itself by reference. The loop stops at the first mismatching entry.
	 */
	@Override
	public final boolean equals(final Object o) {
		if(this == o) return true;
		if(o == null || this.getClass() != o.getClass()) return false;
		final Mat4x4 p = (Mat4x4)o;
		boolean r = true;
		for(int i = 0; i < 16 && r; ++i) {
			r &= this.m[i] == p.m[i];
		}
		return r;
	}
	
	@Override
	public final int hashCode() {
		// Adding 0 turns -0 into +0, matching equals, which treats them as equal.
		int h = 1;
		for(int i = 0; i < 16; ++i) {
			h = 31*h + Float.floatToIntBits(this.m[i] + 0.0f);
		}
		return h;
	}
	
	/**
	 * Prints the matrix row by row by reading the column-major array with a stride of 4, with four
	 * decimals per entry.
	 */
	@Override
	public final String toString() {
		return String.format(
				"Mat4x4(\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n\t%.4f\t%.4f\t%.4f\t%.4f\n)",
				this.m[0], this.m[4], this.m[8], this.m[12],
				this.m[1], this.m[5], this.m[9], this.m[13],
				this.m[2], this.m[6], this.m[10], this.m[14],
				this.m[3], this.m[7], this.m[11], this.m[15]
		);
	}
	
	/**
	 * Copies all 16 entries into a fresh array through set, so the clone never shares storage with
	 * this matrix.
	 */
	@Override
	public final Mat4x4 clone() {
		final Mat4x4 m = new Mat4x4();
		m.set(this);
		return m;
	}
	
	/**
	 * Comparison is exact, so a product that is the identity only up to rounding (say 0.99999994
	 * on the diagonal) reports false.
	 */
	public final boolean isIdentity() {
		return
				this.m[0] == 1 && this.m[4] == 0 && this.m[8] == 0 && this.m[12] == 0
				&& this.m[1] == 0 && this.m[5] == 1 && this.m[9] == 0 && this.m[13] == 0
				&& this.m[2] == 0 && this.m[6] == 0 && this.m[10] == 1 && this.m[14] == 0
				&& this.m[3] == 0 && this.m[7] == 0 && this.m[11] == 0 && this.m[15] == 1;
	}
	
	
	/**
	 * Square root of the sum of the 16 squared entry differences. Identical matrices give 0, and
	 * identity versus the zero matrix gives sqrt(4) = 2.
	 */
	public final float distance(final Mat4x4 m) {
		float d = 0;
		for(int i = 0; i < 16; ++i) {
			final float t = this.m[i] - m.m[i];
			d += t*t;
		}
		return MathFunc.sqrt(d);
	}
	
	
	/**
	 * Copies m.m.length entries, which is 16 for every instance built by these constructors;
	 * passing this matrix as m just copies onto itself.
	 */
	@Override
	public final Mat4x4 set(final Mat4x4 m) {
		System.arraycopy(m.m, 0, this.m, 0, m.m.length);
		return this;
	}
	
	/**
	 * Copies only the rotation-and-scale block and keeps this matrix's translation column and
	 * bottom row.
	 */
	public final Mat4x4 set3x3(final Mat4x4 m) {
		this.m[0] = m.m[0];  this.m[4] = m.m[4];  this.m[8] = m.m[8];
		this.m[1] = m.m[1];  this.m[5] = m.m[5];  this.m[9] = m.m[9];
		this.m[2] = m.m[2];  this.m[6] = m.m[6];  this.m[10] = m.m[10];
		return this;
	}
	
	public final Mat4x4 setIdentity() {
		this.m[0] = 1; this.m[4] = 0; this.m[8] = 0;  this.m[12] = 0;
		this.m[1] = 0; this.m[5] = 1; this.m[9] = 0;  this.m[13] = 0;
		this.m[2] = 0; this.m[6] = 0; this.m[10] = 1; this.m[14] = 0;
		this.m[3] = 0; this.m[7] = 0; this.m[11] = 0; this.m[15] = 1;
		return this;
	}
	
	/**
	 * Resets only the 3x3 block to identity, so translation and the bottom row survive.
	 */
	public final Mat4x4 setIdentity3x3() {
		this.m[0] = 1; this.m[4] = 0; this.m[8] = 0;
		this.m[1] = 0; this.m[5] = 1; this.m[9] = 0;
		this.m[2] = 0; this.m[6] = 0; this.m[10] = 1;
		return this;
	}
	
	public final Mat4x4 abs3x3() {
		this.m[0] = MathFunc.abs(this.m[0]);  this.m[4] = MathFunc.abs(this.m[4]);  this.m[8] = MathFunc.abs(this.m[8]);
		this.m[1] = MathFunc.abs(this.m[1]);  this.m[5] = MathFunc.abs(this.m[5]);  this.m[9] = MathFunc.abs(this.m[9]);
		this.m[2] = MathFunc.abs(this.m[2]);  this.m[6] = MathFunc.abs(this.m[6]);  this.m[10] = MathFunc.abs(this.m[10]);
		return this;
	}
	
	
	/**
	 * Moves along the matrix's own axes: the offset first goes through the 3x3 block and is then
	 * added to the translation. For a 90 degree turn about Z (m[0]=0, m[1]=1, m[4]=-1, m[5]=0), a
	 * local offset (1,0,0) adds (0,1,0) to the stored translation.
	 */
	public final Mat4x4 translateLocal(final Vec3 translation) {
		final float x = translation.x;
		final float y = translation.y;
		final float z = translation.z;
		this.m[12] += this.m[0]*x + this.m[4]*y + this.m[8]*z;
		this.m[13] += this.m[1]*x + this.m[5]*y + this.m[9]*z;
		this.m[14] += this.m[2]*x + this.m[6]*y + this.m[10]*z;
		return this;
	}
	
	/**
	 * Maps the stored translation back through the transposed 3x3 block. This reproduces offsets
	 * given in local axes only while the block is orthonormal, meaning a pure rotation.
	 */
	public final Vec3 getTranslationLocal(final Vec3 store) {
		store.set(this.m[12], this.m[13], this.m[14]);
		this.transformTransposed(store, store);
		return store;
	}
	
	
	/**
	 * Adds the offset straight to the translation column in world axes, whatever rotation or scale
	 * the block holds.
	 */
	public final Mat4x4 translateWorld(final Vec3 translation) {
		this.m[12] += translation.x;
		this.m[13] += translation.y;
		this.m[14] += translation.z;
		return this;
	}
	
	// absolute translation function
	public final Mat4x4 setTranslationWorld(final Vec3 translation) {
		// Overwrites only the translation; the 3x3 block and the bottom row keep their values.
		this.m[12] = translation.x;
		this.m[13] = translation.y;
		this.m[14] = translation.z;
		return this;
	}
	
	// absolute translation function
	public final Vec3 getTranslationWorld(final Vec3 store) {
		store.set(this.m[12], this.m[13], this.m[14]);
		return store;
	}
	
	
	
	/**
	 * Normalizes the axis unless its squared length is exactly 0. A zero axis leaves x, y and z at
	 * 0, so the block becomes cos(theta) on the diagonal and 0 elsewhere. Only the 3x3 block is
	 * written. With theta = 0, c = 1, s = 0 and t = 0, so any axis yields the 3x3 identity.
	 */
	public final Mat4x4 setAxisAngle(final Vec3 axis, float theta) {
		float len = axis.magnitudeSqr();
		
		if(len != 0) {
			len = 1/MathFunc.sqrt(len);
		}
		
		final float x = axis.x * len;
		final float y = axis.y * len;
		final float z = axis.z * len;
		
		float s, c, t;
		c = MathFunc.cos(theta);
		s = MathFunc.sin(theta);
		t = 1 - c;
		// Example: axis (0,0,1) and theta = pi/2 give c = 0, s = 1, t = 1, hence m[0]=0, m[1]=1,
		// m[4]=-1, m[5]=0 and m[10]=1, which is a quarter turn about Z.
		this.m[0] = x * x * t + c;
		this.m[1] = y * x * t + z * s;
		this.m[2] = x * z * t - y * s;
		
		this.m[4] = x * y * t - z * s;
		this.m[5] = y * y * t + c;
		this.m[6] = y * z * t + x * s;
		
		this.m[8] = x * z * t + y * s;
		this.m[9] = y * z * t - x * s;
		this.m[10] = z * z * t + c;
		
		return this;
	}
	
	/**
	 * The three vectors become the first three columns, so the matrix sends unit X, Y and Z to x,
	 * y and z. Translation and the bottom row stay unchanged.
	 */
	public final Mat4x4 setRotation(final Vec3 x, final Vec3 y, final Vec3 z) {
		this.m[0] = x.x;
		this.m[4] = y.x;
		this.m[8] = z.x;
		this.m[1] = x.y;
		this.m[5] = y.y;
		this.m[9] = z.y;
		this.m[2] = x.z;
		this.m[6] = y.z;
		this.m[10] = z.z;
		return this;
	}
	
	/**
	 * Replaces the 3x3 block rather than composing with it and keeps translation and the bottom
	 * row. The block sends Y toward +Z for a positive angle, because m[6] = sin.
	 */
	public final Mat4x4 setRotationX(final float angle) {
		final float cos = MathFunc.cos(angle);
		final float sin = MathFunc.sin(angle);
		this.m[0] = 1;    this.m[4] = 0;    this.m[8] = 0;
		this.m[1] = 0;    this.m[5] = cos;  this.m[9] = -sin;
		this.m[2] = 0;    this.m[6] = sin;  this.m[10] = cos;
		return this;
	}
	
	/**
	 * Works the same way as setRotationX, but about Y: sin goes to m[8] and -sin to m[2], so a
	 * positive angle turns Z toward +X.
	 */
	public final Mat4x4 setRotationY(final float angle) {
		final float cos = MathFunc.cos(angle);
		final float sin = MathFunc.sin(angle);
		this.m[0] = cos;    this.m[4] = 0;  this.m[8] = sin;
		this.m[1] = 0;      this.m[5] = 1;  this.m[9] = 0;
		this.m[2] = -sin;   this.m[6] = 0;  this.m[10] = cos;
		return this;
	}
	
	/**
	 * Works the same way, about Z: for angle pi/2, m[1] = sin = 1, so X is sent to Y.
	 */
	public final Mat4x4 setRotationZ(final float angle) {
		final float cos = MathFunc.cos(angle);
		final float sin = MathFunc.sin(angle);
		this.m[0] = cos;  this.m[4] = -sin;  this.m[8] = 0;
		this.m[1] = sin;  this.m[5] = cos;   this.m[9] = 0;
		this.m[2] = 0;    this.m[6] = 0;     this.m[10] = 1;
		return this;
	}
	
	/**
	 * The quaternion's getMatrix3x3 fills this matrix and decides which entries it writes.
	 */
	public final Mat4x4 setRotation(final Quat q) {
		q.getMatrix3x3(this);
		return this;
	}
	
	/**
	 * This matrix is passed to Quat.multiply as both the output and an input, so the result
	 * replaces the current contents.
	 */
	public final Mat4x4 rotate(final Quat q) {
		Quat.multiply(this, this, q);
		return this;
	}
	
	/**
	 * Splits the 3x3 block into a quaternion and per-axis scale, working on a pooled copy so this
	 * matrix is not modified. The scale is each column's length, and dividing the copy's columns
	 * by it leaves a rotation or, with a negative determinant, a mirror. A mirror cannot become a
	 * quaternion, so the copy's first column and scale.x are both negated. Example: diag(-2,1,1)
	 * gives scale (2,1,1), the copy becomes diag(-1,1,1) and is flipped to the identity, and scale
	 * ends as (-2,1,1).
	 */
	public final void getRotationAndScale(final Quat rotation, final Vec3 scale) {
		final Mat4x4 m = MemoryAllocator.allocMat();
		m.set(this);
		
		this.getScale3x3(scale);
		
		if(!scale.isUnitVector()) {
			final Vec3 s = MemoryAllocator.allocVec3();
			s.invert(scale);
			m.scale3x3(s);
			MemoryAllocator.free(s);
		}
		
		// determinant of rotation matrix, negative determinant means mirroring
		final boolean mirror = m.determinant() < 0;
		
		// fix matrix, if it has negative determinant
		if(mirror) {
			m.m[0] = -m.m[0];
			m.m[1] = -m.m[1];
			m.m[2] = -m.m[2];
		}
		
		rotation.setRotationMatrix(m);

		// fix axis, if it have negative scale
		if(mirror) {
			scale.x = -scale.x;
		}
		
		// The single free at the end covers every path, because the method has no early return.
		MemoryAllocator.free(m);
	}
	
	
	/**
	 * These three accessors return columns 0, 1 and 2 of the block, which are the images of unit
	 * X, Y and Z with scale included.
	 */
	public final Vec3 getAxisX(final Vec3 store) {
		store.set(this.m[0], this.m[1], this.m[2]);
		return store;
	}
	
	public final Vec3 getAxisY(final Vec3 store) {
		store.set(this.m[4], this.m[5], this.m[6]);
		return store;
	}
	
	public final Vec3 getAxisZ(final Vec3 store) {
		store.set(this.m[8], this.m[9], this.m[10]);
		return store;
	}
	
	
	/**
	 * Builds the 3x3 product Rx*Ry*Rz, so a column vector is turned about Z first, then Y, then X.
	 * Translation and the bottom row stay unchanged. m[8] always equals sin(y), the entry
	 * getAnglesXYZ reads back.
	 */
	public final Mat4x4 setAnglesXYZ(final float x, final float y, final float z) {
		float cosx = MathFunc.cos(x);
		float cosy = MathFunc.cos(y);
		float cosz = MathFunc.cos(z);
		float sinx = MathFunc.sin(x);
		float siny = MathFunc.sin(y);
		float sinz = MathFunc.sin(z);
		
		float cosxsiny = cosx * siny;
		float sinxsiny = sinx * siny;
		
		this.m[0] = cosy * cosz;
		this.m[4] = -cosy * sinz;
		this.m[8] = siny;
		
		this.m[1] = sinxsiny * cosz + cosx * sinz;
		this.m[5] = -sinxsiny * sinz + cosx * cosz;
		this.m[9] = -sinx * cosy;
		
		this.m[2] = -cosxsiny * cosz + sinx * sinz;
		this.m[6] = cosxsiny * sinz + sinx * cosz;
		this.m[10] = cosx * cosy;
		
		return this;
	}
	
	/**
	 * Builds Rz*Ry*Rx, so X is applied first and Z last, and only the 3x3 block is written. m[2]
	 * equals -sin(y), the entry getAnglesZYX reads back.
	 */
	public final Mat4x4 setAnglesZYX(final float x, final float y, final float z) {
		float cosx = MathFunc.cos(x);
		float cosy = MathFunc.cos(y);
		float cosz = MathFunc.cos(z);
		float sinx = MathFunc.sin(x);
		float siny = MathFunc.sin(y);
		float sinz = MathFunc.sin(z);
		
		float sinysinz = siny * sinz;
		float cosysinz = cosz * siny;
		
		this.m[0] = cosz * cosy;
		this.m[4] = -sinz * cosx + cosysinz * sinx;
		this.m[8] = sinz * sinx + cosysinz * cosx;
		
		this.m[1] = sinz * cosy;
		this.m[5] = cosz * cosx + sinysinz * sinx;
		this.m[9] = -cosz * sinx + sinysinz * cosx;
		
		this.m[2] = -siny;
		this.m[6] = cosy * sinx;
		this.m[10] = cosy * cosx;
		
		return this;
	}
	
	
	
	/**
	 * Reverses setAnglesXYZ. When the columns are not unit length, scale is removed on a clone,
	 * which is a new object and not pooled; the pooled scale vector is freed right after. y is
	 * asin(m[8]). x and z come from atan2 of the entry pairs that share the cos(y) factor: m[9],
	 * m[10] give -sin(x)... negated to sin(x)cos(y), cos(x)cos(y), and m[4], m[0] work the same
	 * way.
	 */
	public final Vec3 getAnglesXYZ(final Vec3 angles) {
		final Vec3 scale = MemoryAllocator.allocVec3();
		this.getScale3x3(scale);
		
		// create matrix without scale, if it has
		final Mat4x4 m;
		if(!scale.isUnitVector()) {
			scale.invert(scale);
			m = this.clone().scale3x3(scale);
		} else {
			m = this;
		}
		
		MemoryAllocator.free(scale);
		
		float theta, costheta, x, y, z;
		
		theta = MathFunc.asin(m.m[8]);
		costheta = MathFunc.cos(theta);
		
		if(MathFunc.abs(costheta) > 1e-3f) {
			float inv = 1 / costheta;
			x = MathFunc.atan2(-inv * m.m[9], inv * m.m[10]);
			y = theta;
			z = MathFunc.atan2(-inv * m.m[4], inv * m.m[0]);
		} else {
			x = 0;
			y = theta;
			z = MathFunc.atan2(m.m[1], m.m[5]);
		}
		
		angles.set(x, y, z);
		return angles;
	}
	
	/**
	 * Reverses setAnglesZYX in the same way. Scale is stripped on a clone when present, y =
	 * asin(-m[2]), x comes from m[6] and m[10] (cos(y)sin(x) and cos(y)cos(x)), and z comes from
	 * m[1] and m[0].
	 */
	public final Vec3 getAnglesZYX(final Vec3 angles) {
		final Vec3 scale = MemoryAllocator.allocVec3();
		this.getScale3x3(scale);
		
		// create matrix without scale, if it has
		final Mat4x4 m;
		if(!scale.isUnitVector()) {
			scale.invert(scale);
			m = this.clone().scale3x3(scale);
		} else {
			m = this;
		}
		
		MemoryAllocator.free(scale);
		
		float theta, costheta, x, y, z;
		
		theta = MathFunc.asin(-m.m[2]);
		costheta = MathFunc.cos(theta);
		
		if(MathFunc.abs(costheta) > 1e-3f) {
			float inv = 1 / costheta;
			x = MathFunc.atan2(inv * m.m[6], inv * m.m[10]);
			y = theta;
			z = MathFunc.atan2(inv * m.m[1], inv * m.m[0]);
		} else {
			x = 0;
			y = theta;
			z = MathFunc.atan2(-m.m[4], m.m[5]);
		}
		
		angles.set(x, y, z);
		return angles;
	}
	
	/**
	 * Multiplies each of the first three columns by one scale component, including bottom-row
	 * entries 3, 7 and 11. This equals right-multiplying by diag(x, y, z, 1), so the scale acts in
	 * local axes before the existing transform. Translation is untouched.
	 */
	public final Mat4x4 scale(final Vec3 scale) {
		this.m[0] *= scale.x;  this.m[4] *= scale.y;  this.m[8] *= scale.z;
		this.m[1] *= scale.x;  this.m[5] *= scale.y;  this.m[9] *= scale.z;
		this.m[2] *= scale.x;  this.m[6] *= scale.y;  this.m[10] *= scale.z;
		this.m[3] *= scale.x;  this.m[7] *= scale.y;  this.m[11] *= scale.z;
		return this;
	}
	
	/**
	 * Applies the same right-side scale but only to the 3x3 block, so entries 3, 7 and 11 keep
	 * their values.
	 */
	public final Mat4x4 scale3x3(final Vec3 scale) {
		this.m[0] *= scale.x;  this.m[4] *= scale.y;  this.m[8] *= scale.z;
		this.m[1] *= scale.x;  this.m[5] *= scale.y;  this.m[9] *= scale.z;
		this.m[2] *= scale.x;  this.m[6] *= scale.y;  this.m[10] *= scale.z;
		return this;
	}
	
	/**
	 * Column lengths are taken over all four rows, so a nonzero bottom-row entry adds to the
	 * scale. Example: column 0 = (3,4,0,0) gives scale.x = 5.
	 */
	public final Vec3 getScale(final Vec3 scale) {
		final float ax = this.m[0];  final float ay = this.m[1];  final float az = this.m[2];   final float ah = this.m[3];
		final float bx = this.m[4];  final float by = this.m[5];  final float bz = this.m[6];   final float bh = this.m[7];
		final float cx = this.m[8];  final float cy = this.m[9];  final float cz = this.m[10];  final float ch = this.m[11];
		scale.set(MathFunc.sqrt(ax*ax + ay*ay + az*az + ah*ah), MathFunc.sqrt(bx*bx + by*by + bz*bz + bh*bh), MathFunc.sqrt(cx*cx + cy*cy + cz*cz + ch*ch));
		return scale;
	}
	
	public final Vec3 getScale3x3(final Vec3 scale) {
		final float ax = this.m[0];  final float ay = this.m[1];  final float az = this.m[2];
		final float bx = this.m[4];  final float by = this.m[5];  final float bz = this.m[6];
		final float cx = this.m[8];  final float cy = this.m[9];  final float cz = this.m[10];
		scale.set(MathFunc.sqrt(ax*ax + ay*ay + az*az), MathFunc.sqrt(bx*bx + by*by + bz*bz), MathFunc.sqrt(cx*cx + cy*cy + cz*cz));
		return scale;
	}
	
	/**
	 * Divides each column by its four-row length, through getScale and scale. This is skipped when
	 * the length vector passes isUnitVector. The pooled vector is freed on both paths.
	 */
	public final Mat4x4 unscale() {
		final Vec3 inv = MemoryAllocator.allocVec3();
		this.getScale(inv);
		
		if(!inv.isUnitVector()) {
			inv.invert(inv);
			this.scale(inv);
		}
		
		MemoryAllocator.free(inv);
		return this;
	}
	
	/**
	 * Works like unscale, but the lengths are measured on the 3x3 block and only that block is
	 * divided.
	 */
	public final Mat4x4 unscale3x3() {
		final Vec3 inv = MemoryAllocator.allocVec3();
		this.getScale3x3(inv);
		
		if(!inv.isUnitVector()) {
			inv.invert(inv);
			this.scale3x3(inv);
		}
		
		MemoryAllocator.free(inv);
		return this;
	}
	
	/**
	 * Computes proj * model but never reads proj entries 1, 3, 4 and 7, or model's bottom row. It
	 * assumes those proj entries are 0, as the frustum, perspective and orthographic setters here
	 * produce, and that model's bottom row is (0,0,0,1). For instance, m[0] keeps only mp0*mm0 +
	 * mp8*mm2. All inputs are read before the first write, so this may be proj or model.
	 */
	public final Mat4x4 multiplyProjectionModelview(final Mat4x4 proj, final Mat4x4 model) {
		final float mm0 = model.m[0];    final float mm4 = model.m[4];    final float mm8 = model.m[8];    final float mm12 = model.m[12];
		final float mm1 = model.m[1];    final float mm5 = model.m[5];    final float mm9 = model.m[9];    final float mm13 = model.m[13];
		final float mm2 = model.m[2];    final float mm6 = model.m[6];    final float mm10 = model.m[10]; final float mm14 = model.m[14];
		
		final float mp0 = proj.m[0];    final float mp8 = proj.m[8];    final float mp12 = proj.m[12];
		final float mp5 = proj.m[5];    final float mp9 = proj.m[9];    final float mp13 = proj.m[13];
		final float mp2 = proj.m[2];    final float mp6 = proj.m[6];    final float mp10 = proj.m[10]; final float mp14 = proj.m[14];
		final float mp11 = proj.m[11]; final float mp15 = proj.m[15];
		
		this.m[0] = mm0*mp0 + mm2*mp8;               this.m[4] = mm4*mp0 + mm6*mp8;               this.m[8] = mm8*mp0 + mm10*mp8;                this.m[12] = mm12*mp0 + mm14*mp8 + mp12;
		this.m[1] = mm1*mp5 + mm2*mp9;               this.m[5] = mm5*mp5 + mm6*mp9;               this.m[9] = mm9*mp5 + mm10*mp9;                this.m[13] = mm13*mp5 + mm14*mp9 + mp13;
		this.m[2] = mm0*mp2 + mm1*mp6 + mm2*mp10;    this.m[6] = mm4*mp2 + mm5*mp6 + mm6*mp10;    this.m[10] = mm8*mp2 + mm9*mp6 + mm10*mp10;    this.m[14] = mm12*mp2 + mm13*mp6 + mm14*mp10 + mp14;
		this.m[3] = mm2*mp11;                        this.m[7] = mm6*mp11;                        this.m[11] = mm10*mp11;                        this.m[15] = mm14*mp11 + mp15;
		
		return this;
	}
	
	/**
	 * Full product a * b: the entry at row r, column c is the dot of row r of a with column c of
	 * b. All 32 inputs are copied first, so this may be a, b or both.
	 */
	public final Mat4x4 multiply(final Mat4x4 a, final Mat4x4 b) {
		final float a0 = a.m[0];    final float a4 = a.m[4];    final float a8 = a.m[8];    final float a12 = a.m[12];
		final float a1 = a.m[1];    final float a5 = a.m[5];    final float a9 = a.m[9];    final float a13 = a.m[13];
		final float a2 = a.m[2];    final float a6 = a.m[6];    final float a10 = a.m[10];  final float a14 = a.m[14];
		final float a3 = a.m[3];    final float a7 = a.m[7];    final float a11 = a.m[11];  final float a15 = a.m[15];
		
		final float b0 = b.m[0];    final float b4 = b.m[4];    final float b8 = b.m[8];    final float b12 = b.m[12];
		final float b1 = b.m[1];    final float b5 = b.m[5];    final float b9 = b.m[9];    final float b13 = b.m[13];
		final float b2 = b.m[2];    final float b6 = b.m[6];    final float b10 = b.m[10];  final float b14 = b.m[14];
		final float b3 = b.m[3];    final float b7 = b.m[7];    final float b11 = b.m[11];  final float b15 = b.m[15];
		
		this.m[0] = a0*b0 + a4*b1 + a8*b2 + a12*b3;     this.m[4] = a0*b4 + a4*b5 + a8*b6 + a12*b7;     this.m[8] = a0*b8 + a4*b9 + a8*b10 + a12*b11;     this.m[12] = a0*b12 + a4*b13 + a8*b14 + a12*b15;
		this.m[1] = a1*b0 + a5*b1 + a9*b2 + a13*b3;     this.m[5] = a1*b4 + a5*b5 + a9*b6 + a13*b7;     this.m[9] = a1*b8 + a5*b9 + a9*b10 + a13*b11;     this.m[13] = a1*b12 + a5*b13 + a9*b14 + a13*b15;
		this.m[2] = a2*b0 + a6*b1 + a10*b2 + a14*b3;    this.m[6] = a2*b4 + a6*b5 + a10*b6 + a14*b7;    this.m[10] = a2*b8 + a6*b9 + a10*b10 + a14*b11;   this.m[14] = a2*b12 + a6*b13 + a10*b14 + a14*b15;
		this.m[3] = a3*b0 + a7*b1 + a11*b2 + a15*b3;    this.m[7] = a3*b4 + a7*b5 + a11*b6 + a15*b7;    this.m[11] = a3*b8 + a7*b9 + a11*b10 + a15*b11;   this.m[15] = a3*b12 + a7*b13 + a11*b14 + a15*b15;
		
		return this;
	}
	
	
	// calculate 3x4 matrix (without last row)
	public final Mat4x4 multiply3x4(final Mat4x4 a, final Mat4x4 b) {
		// Treats both inputs as affine. b's translation goes through a's 3x3 block and a's
		// translation is added to it. The bottom row is written as (0,0,0,1) whatever a and b
		// hold.
		final float a0 = a.m[0];    final float a4 = a.m[4];    final float a8 = a.m[8];    final float a12 = a.m[12];
		final float a1 = a.m[1];    final float a5 = a.m[5];    final float a9 = a.m[9];    final float a13 = a.m[13];
		final float a2 = a.m[2];    final float a6 = a.m[6];    final float a10 = a.m[10];  final float a14 = a.m[14];
		
		final float b0 = b.m[0];    final float b4 = b.m[4];    final float b8 = b.m[8];    final float b12 = b.m[12];
		final float b1 = b.m[1];    final float b5 = b.m[5];    final float b9 = b.m[9];    final float b13 = b.m[13];
		final float b2 = b.m[2];    final float b6 = b.m[6];    final float b10 = b.m[10];  final float b14 = b.m[14];
		
		this.m[0] = a0*b0 + a4*b1 + a8*b2;       this.m[4] = a0*b4 + a4*b5 + a8*b6;       this.m[8] = a0*b8 + a4*b9 + a8*b10;       this.m[12] = a0*b12 + a4*b13 + a8*b14 + a12;
		this.m[1] = a1*b0 + a5*b1 + a9*b2;       this.m[5] = a1*b4 + a5*b5 + a9*b6;       this.m[9] = a1*b8 + a5*b9 + a9*b10;       this.m[13] = a1*b12 + a5*b13 + a9*b14 + a13;
		this.m[2] = a2*b0 + a6*b1 + a10*b2;      this.m[6] = a2*b4 + a6*b5 + a10*b6;      this.m[10] = a2*b8 + a6*b9 + a10*b10;     this.m[14] = a2*b12 + a6*b13 + a10*b14 + a14;
		this.m[3] = 0;                           this.m[7] = 0;                           this.m[11] = 0;                           this.m[15] = 1;
		
		return this;
	}
	
	// calculate 3x3 matrix (without translation)
	public final Mat4x4 multiply3x3(final Mat4x4 a, final Mat4x4 b) {
		// Multiplies only the 3x3 blocks; this matrix's own translation and bottom row are kept,
		// not taken from a or b.
		final float a0 = a.m[0];    final float a4 = a.m[4];    final float a8 = a.m[8];
		final float a1 = a.m[1];    final float a5 = a.m[5];    final float a9 = a.m[9];
		final float a2 = a.m[2];    final float a6 = a.m[6];    final float a10 = a.m[10];
		
		final float b0 = b.m[0];    final float b4 = b.m[4];    final float b8 = b.m[8];
		final float b1 = b.m[1];    final float b5 = b.m[5];    final float b9 = b.m[9];
		final float b2 = b.m[2];    final float b6 = b.m[6];    final float b10 = b.m[10];
		
		this.m[0] = a0*b0 + a4*b1 + a8*b2;     this.m[4] = a0*b4 + a4*b5 + a8*b6;     this.m[8] = a0*b8 + a4*b9 + a8*b10;
		this.m[1] = a1*b0 + a5*b1 + a9*b2;     this.m[5] = a1*b4 + a5*b5 + a9*b6;     this.m[9] = a1*b8 + a5*b9 + a9*b10;
		this.m[2] = a2*b0 + a6*b1 + a10*b2;    this.m[6] = a2*b4 + a6*b5 + a10*b6;    this.m[10] = a2*b8 + a6*b9 + a10*b10;
		
		return this;
	}
	
	
	
	
	/**
	 * Combines two optional transforms into store and treats null as identity. If both are null,
	 * store becomes the identity but the method returns null instead of store. If one is null, the
	 * other is copied. Two matrices give the affine product first * second via multiply3x4. store
	 * must be non-null in every case.
	 */
	public static final Mat4x4 multiply(final Mat4x4 store, final Mat4x4 first, final Mat4x4 second) {
		// if second NULL
		if(second == null) {
			// if first NULL
			if(first == null) {
				store.setIdentity();
				return null;
			}
			// if first not NULL
			else {
				store.set(first);
			}
		}
		// if second not NULL
		else {
			// if first NULL
			if(first == null) {
				store.set(second);
			}
			// if first not NULL
			else {
				store.multiply3x4(first, second);
			}
		}
		return store;
	}
	
	
	/**
	 * Builds a view matrix from eye, target and up. forward is the unit direction from eye to
	 * target, and right = up x forward. up is then rebuilt as forward x right, so the three axes
	 * are orthonormal even when the given up is not perpendicular to forward. All four pooled
	 * vectors are freed after the delegate call.
	 */
	public final Mat4x4 lookAt(final float eye_x, final float eye_y, final float eye_z,
	                           final float center_x, final float center_y, final float center_z,
	                           final float up_x, final float up_y, final float up_z) {
		final Vec3 eye = MemoryAllocator.allocVec3();
		final Vec3 up = MemoryAllocator.allocVec3();
		final Vec3 forward = MemoryAllocator.allocVec3(); // z-axis
		final Vec3 right = MemoryAllocator.allocVec3(); // x-axis
		
		eye.set(eye_x, eye_y, eye_z);
		up.set(up_x, up_y, up_z);
		up.normalize();
		forward.set(center_x - eye_x, center_y - eye_y, center_z - eye_z);
		forward.normalize();
		
		right.cross(up, forward);
		right.normalize();
		
		up.cross(forward, right);
		up.normalize();
		
		this.lookAt(right, up, forward, eye);
		
		MemoryAllocator.free(eye);
		MemoryAllocator.free(up);
		MemoryAllocator.free(forward);
		MemoryAllocator.free(right);
		
		return this;
	}
	
	/**
	 * Same construction as the float overload. up is copied into a pooled vector before
	 * normalizing, so the caller's vector is not modified.
	 */
	public final Mat4x4 lookAt(final Vec3 eye, final Vec3 center, final Vec3 up) {
		final Vec3 upv = MemoryAllocator.allocVec3();
		final Vec3 forward = MemoryAllocator.allocVec3(); // z-axis
		final Vec3 right = MemoryAllocator.allocVec3(); // x-axis
		
		upv.set(up);
		upv.normalize();
		forward.subtract(center, eye);
		forward.normalize();
		
		right.cross(upv, forward);
		right.normalize();
		
		upv.cross(forward, right);
		upv.normalize();
		
		this.lookAt(right, upv, forward, eye);
		
		MemoryAllocator.free(upv);
		MemoryAllocator.free(forward);
		MemoryAllocator.free(right);
		
		return this;
	}
	
	/**
	 * The rotation rows are -right, up and -forward, so forward maps to view-space -Z. The
	 * translation is minus the rotated eye. Example: eye (0,0,5) looking at the origin with up
	 * (0,1,0) gives forward (0,0,-1) and right = (-1,0,0). The rows then form the identity, and
	 * m[14] = forward . eye = -5 moves the eye to the origin.
	 */
	public final Mat4x4 lookAt(final Vec3 right, final Vec3 up, final Vec3 forward, final Vec3 eye) {
		this.m[0] = -right.x;
		this.m[4] = -right.y;
		this.m[8] = -right.z;
		
		this.m[1] = up.x;
		this.m[5] = up.y;
		this.m[9] = up.z;
		
		this.m[2] = -forward.x;
		this.m[6] = -forward.y;
		this.m[10] = -forward.z;
		
		this.m[3] = 0;
		this.m[7] = 0;
		this.m[11] = 0;
		
		this.m[12] = right.x*eye.x + right.y*eye.y + right.z*eye.z;
		this.m[13] = -up.x*eye.x + -up.y*eye.y + -up.z*eye.z;
		this.m[14] = forward.x*eye.x + forward.y*eye.y + forward.z*eye.z;
		this.m[15] = 1;
		
		return this;
	}
	
	/**
	 * The quaternion's getLookAtMatrix supplies the rotation. The translation is set to that
	 * rotation applied to the negated position, so the position lands at the view origin. The
	 * bottom row is forced to (0,0,0,1) whatever the quaternion wrote.
	 */
	public final Mat4x4 lookAt(final Quat rotation, final Vec3 translation) {
		rotation.getLookAtMatrix(this);
		
		// invert translation
		final float vx = -translation.x;
		final float vy = -translation.y;
		final float vz = -translation.z;
		
		this.m[12] = this.m[0]*vx + this.m[4]*vy + this.m[8]*vz;
		this.m[13] = this.m[1]*vx + this.m[5]*vy + this.m[9]*vz;
		this.m[14] = this.m[2]*vx + this.m[6]*vy + this.m[10]*vz;
		this.m[3] = 0;
		this.m[7] = 0;
		this.m[11] = 0;
		this.m[15] = 1;
		
		return this;
	}
	
	/**
	 * Minus the first row is the right vector that lookAt received; in the worked example it is
	 * (-1,0,0).
	 */
	public final Vec3 getLookAtLeft(final Vec3 store) {
		store.set(-this.m[0], -this.m[4], -this.m[8]);
		return store;
	}
	
	public final Vec3 getLookAtUp(final Vec3 store) {
		store.set(this.m[1], this.m[5], this.m[9]);
		return store;
	}
	
	public final Vec3 getLookAtForward(final Vec3 store) {
		store.set(-this.m[2], -this.m[6], -this.m[10]);
		return store;
	}
	
	/**
	 * The translation column holds -R*eye. Negating it and applying the transposed block recovers
	 * eye while R is a pure rotation: in the example, m[14] = -5 becomes 5, giving (0,0,5).
	 */
	public final Vec3 getLookAtPosition(final Vec3 store) {
		store.set(-this.m[12], -this.m[13], -this.m[14]);
		this.transformTransposed(store, store);
		return store;
	}
	
	public final Quat getLookAtRotation(final Quat rotation) {
		rotation.setLookAtMatrix(this);
		return rotation;
	}
	
	
	/**
	 * Treats v as a point with w = 1, so the translation is added. The bottom row is ignored, so
	 * no perspective divide happens. Reading v into locals first allows store == v.
	 */
	public final Vec3 multiply(final Vec3 store, final Vec3 v) {
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		store.set(this.m[0]*vx + this.m[4]*vy + this.m[8]*vz + this.m[12],
				this.m[1]*vx + this.m[5]*vy + this.m[9]*vz + this.m[13],
				this.m[2]*vx + this.m[6]*vy + this.m[10]*vz + this.m[14]);
		return store;
	}
	
	/**
	 * Full product with the given w: w = 0 treats v as a direction, and w = 1 treats it as a
	 * point.
	 */
	public final Vec4 multiply(final Vec4 store, final Vec4 v) {
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		final float vw = v.w;
		store.set(this.m[0]*vx + this.m[4]*vy + this.m[8]*vz + this.m[12]*vw,
				this.m[1]*vx + this.m[5]*vy + this.m[9]*vz + this.m[13]*vw,
				this.m[2]*vx + this.m[6]*vy + this.m[10]*vz + this.m[14]*vw,
				this.m[3]*vx + this.m[7]*vy + this.m[11]*vz + this.m[15]*vw);
		return store;
	}
	
	// MAT * TRANSPOSED_VEC
	// or we can say
	// MAT(TRANSPOSED) * VEC
	public final Vec4 multiplyTransposed(final Vec4 store, final Vec4 v) {
		// Rows are used as columns, which is the same as the row vector v times M;
		// obliqueClipPlane uses this to carry a clip-space plane back through the projection.
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		final float vw = v.w;
		store.set(this.m[0]*vx + this.m[1]*vy + this.m[2]*vz + this.m[3]*vw,
				this.m[4]*vx + this.m[5]*vy + this.m[6]*vz + this.m[7]*vw,
				this.m[8]*vx + this.m[9]*vy + this.m[10]*vz + this.m[11]*vw,
				this.m[12]*vx + this.m[13]*vy + this.m[14]*vz + this.m[15]*vw);
		return store;
	}
	
	/**
	 * Subtracts the translation, then applies the transposed block; this inverts a look-at matrix
	 * only while its block is a pure rotation.
	 */
	public final Vec3 multiplyInverseLookAt(final Vec3 store, final Vec3 v) {
		store.set(v.x - this.m[12], v.y - this.m[13], v.z - this.m[14]);
		this.transformInverseLookAt(store, store);
		return store;
	}
	
	/**
	 * Transforms v as a point, then divides by the resulting w, as a projection needs. A w of 0
	 * makes z3 infinite under float rules, so the components come out infinite or NaN instead of
	 * throwing.
	 */
	public final Vec3 multiplyDivW(final Vec3 store, final Vec3 v) {
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		final float z0 = this.m[0]*vx + this.m[4]*vy + this.m[8]*vz + this.m[12];
		final float z1 = this.m[1]*vx + this.m[5]*vy + this.m[9]*vz + this.m[13];
		final float z2 = this.m[2]*vx + this.m[6]*vy + this.m[10]*vz + this.m[14];
		final float z3 = 1 / (this.m[3]*vx + this.m[7]*vy + this.m[11]*vz + this.m[15]);
		store.set(z0*z3, z1*z3, z2*z3);
		return store;
	}
	
	// translation of direction
	public final Vec3 transform(final Vec3 store, final Vec3 v) {
		// Only the 3x3 block is applied, so this suits directions and offsets rather than points.
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		store.set(this.m[0]*vx + this.m[4]*vy + this.m[8]*vz, this.m[1]*vx + this.m[5]*vy + this.m[9]*vz, this.m[2]*vx + this.m[6]*vy + this.m[10]*vz);
		return store;
	}
	
	// inverse translation of direction
	// or we can say
	// MAT(TRANSPOSED) * VEC
	public final Vec3 transformTransposed(final Vec3 store, final Vec3 v) {
		// For a pure rotation this is the inverse rotation; getTranslationLocal, getLookAtPosition
		// and multiplyInverseLookAt rely on that.
		final float vx = v.x;
		final float vy = v.y;
		final float vz = v.z;
		store.set(this.m[0]*vx + this.m[1]*vy + this.m[2]*vz, this.m[4]*vx + this.m[5]*vy + this.m[6]*vz, this.m[8]*vx + this.m[9]*vy + this.m[10]*vz);
		return store;
	}
	
	public final Vec3 transformInverseLookAt(final Vec3 store, final Vec3 v) {
		return this.transformTransposed(store, v);
	}
	
	
	/**
	 * The block is copied into locals before writing, so this may be m; this matrix's translation
	 * and bottom row are not touched.
	 */
	public final Mat4x4 transpose3x3(final Mat4x4 m) {
		final float v0 = m.m[0];  final float v4 = m.m[4];  final float v8 = m.m[8];
		final float v1 = m.m[1];  final float v5 = m.m[5];  final float v9 = m.m[9];
		final float v2 = m.m[2];  final float v6 = m.m[6];  final float v10 = m.m[10];
		this.m[0] = v0;   this.m[4] = v1;  this.m[8] = v2;
		this.m[1] = v4;   this.m[5] = v5;  this.m[9] = v6;
		this.m[2] = v8;   this.m[6] = v9;  this.m[10] = v10;
		return this;
	}
	
	/**
	 * Swaps the off-diagonal pairs (1,4), (2,8) and (6,9) in place, and the diagonal stays.
	 */
	public final Mat4x4 transpose3x3() {
		float swap = this.m[4];  this.m[4] = this.m[1];   this.m[1] = swap;
		swap = this.m[8];        this.m[8] = this.m[2];   this.m[2] = swap;
		swap = this.m[9];        this.m[9] = this.m[6];   this.m[6] = swap;
		return this;
	}
	
	/**
	 * Because of the locals, this may be m. The translation column ends up in the bottom row.
	 */
	public final Mat4x4 transpose(final Mat4x4 m) {
		final float v0 = m.m[0];  final float v4 = m.m[4];  final float v8 = m.m[8];  final float v12 = m.m[12];
		final float v1 = m.m[1];  final float v5 = m.m[5];  final float v9 = m.m[9];  final float v13 = m.m[13];
		final float v2 = m.m[2];  final float v6 = m.m[6];  final float v10 = m.m[10];  final float v14 = m.m[14];
		final float v3 = m.m[3];  final float v7 = m.m[7];  final float v11 = m.m[11];  final float v15 = m.m[15];
		this.m[0] = v0;   this.m[4] = v1;  this.m[8] = v2;   this.m[12] = v3;
		this.m[1] = v4;   this.m[5] = v5;  this.m[9] = v6;   this.m[13] = v7;
		this.m[2] = v8;   this.m[6] = v9;  this.m[10] = v10; this.m[14] = v11;
		this.m[3] = v12;  this.m[7] = v13; this.m[11] = v14; this.m[15] = v15;
		return this;
	}
	
	/**
	 * Six pair swaps. A translation (tx, ty, tz) ends up in entries 3, 7 and 11.
	 */
	public final Mat4x4 transpose() {
		float swap = this.m[4];  this.m[4] = this.m[1];     this.m[1] = swap;
		swap = this.m[8];        this.m[8] = this.m[2];     this.m[2] = swap;
		swap = this.m[9];        this.m[9] = this.m[6];     this.m[6] = swap;
		swap = this.m[12];       this.m[12] = this.m[3];    this.m[3] = swap;
		swap = this.m[13];       this.m[13] = this.m[7];    this.m[7] = swap;
		swap = this.m[14];       this.m[14] = this.m[11];   this.m[11] = swap;
		return this;
	}
	
	
	public final float trace() {
		return this.m[0] + this.m[5] + this.m[10] + this.m[15];
	}
	
	public final float trace3x3() {
		return this.m[0] + this.m[5] + this.m[10];
	}
	
	/**
	 * Cofactor expansion along the bottom row (entries 3, 7, 11 and 15) with alternating signs.
	 * For a bottom row of (0,0,0,1), only the a15 term survives and the result equals
	 * determinant3x3().
	 */
	public final float determinant() {
		final float a0 = this.m[0];    final float a4 = this.m[4];    final float a8 = this.m[8];    final float a12 = this.m[12];
		final float a1 = this.m[1];    final float a5 = this.m[5];    final float a9 = this.m[9];    final float a13 = this.m[13];
		final float a2 = this.m[2];    final float a6 = this.m[6];    final float a10 = this.m[10];  final float a14 = this.m[14];
		final float a3 = this.m[3];    final float a7 = this.m[7];    final float a11 = this.m[11];  final float a15 = this.m[15];
		return -a3*(a4*(a9*a14 - a10*a13) - a5*(a8*a14 - a10*a12) + a6*(a8*a13 - a9*a12))
				+ a7*(a0*(a9*a14 - a10*a13) - a1*(a8*a14 - a10*a12) + a2*(a8*a13 - a9*a12))
				- a11*(a0*(a5*a14 - a6*a13) - a1*(a4*a14 - a6*a12) + a2*(a4*a13 - a5*a12))
				+ a15*(a0*(a5*a10 - a6*a9) - a1*(a4*a10 - a6*a8) + a2*(a4*a9 - a5*a8));
	}
	
	/**
	 * Expansion down the first column of the block. A pure rotation gives 1 and a mirror gives -1.
	 */
	public final float determinant3x3() {
		final float a0 = this.m[0];    final float a4 = this.m[4];    final float a8 = this.m[8];
		final float a1 = this.m[1];    final float a5 = this.m[5];    final float a9 = this.m[9];
		final float a2 = this.m[2];    final float a6 = this.m[6];    final float a10 = this.m[10];
		return a0*(a5*a10 - a6*a9) - a1*(a4*a10 - a6*a8) + a2*(a4*a9 - a5*a8);
	}
	
	/**
	 * Inverse as adjugate over determinant. Only an exactly zero determinant throws, and it does
	 * so before any write, so this stays unchanged. A nearly singular matrix passes and yields
	 * very large entries. All 16 results are computed into locals before any store, so this may be
	 * m.
	 */
	public final Mat4x4 inverse(final Mat4x4 m) {
		final float det = m.determinant();
		
		if(det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		
		final float invDet = 1 / det;
		
		final float a0 = ( m.m[5]*(m.m[10]*m.m[15] - m.m[11]*m.m[14]) + m.m[6]*(m.m[11]*m.m[13] - m.m[9]*m.m[15]) + m.m[7]*(m.m[9]*m.m[14] - m.m[10]*m.m[13]) )*invDet;
		final float a1 = ( m.m[9]*(m.m[2]*m.m[15] - m.m[3]*m.m[14]) + m.m[10]*(m.m[3]*m.m[13] - m.m[1]*m.m[15]) + m.m[11]*(m.m[1]*m.m[14] - m.m[2]*m.m[13]) )*invDet;
		final float a2 = ( m.m[13]*(m.m[2]*m.m[7] - m.m[3]*m.m[6]) + m.m[14]*(m.m[3]*m.m[5] - m.m[1]*m.m[7]) + m.m[15]*(m.m[1]*m.m[6] - m.m[2]*m.m[5]) )*invDet;
		final float a3 = ( m.m[1]*(m.m[7]*m.m[10] - m.m[6]*m.m[11]) + m.m[2]*(m.m[5]*m.m[11] - m.m[7]*m.m[9]) + m.m[3]*(m.m[6]*m.m[9] - m.m[5]*m.m[10]) )*invDet;
		
		final float a4 = ( m.m[6]*(m.m[8]*m.m[15] - m.m[11]*m.m[12]) + m.m[7]*(m.m[10]*m.m[12] - m.m[8]*m.m[14]) + m.m[4]*(m.m[11]*m.m[14] - m.m[10]*m.m[15]) )*invDet;
		final float a5 = ( m.m[10]*(m.m[0]*m.m[15] - m.m[3]*m.m[12]) + m.m[11]*(m.m[2]*m.m[12] - m.m[0]*m.m[14]) + m.m[8]*(m.m[3]*m.m[14] - m.m[2]*m.m[15]) )*invDet;
		final float a6 = ( m.m[14]*(m.m[0]*m.m[7] - m.m[3]*m.m[4]) + m.m[15]*(m.m[2]*m.m[4] - m.m[0]*m.m[6]) + m.m[12]*(m.m[3]*m.m[6] - m.m[2]*m.m[7]) )*invDet;
		final float a7 = ( m.m[2]*(m.m[7]*m.m[8] - m.m[4]*m.m[11]) + m.m[3]*(m.m[4]*m.m[10] - m.m[6]*m.m[8]) + m.m[0]*(m.m[6]*m.m[11] - m.m[7]*m.m[10]) )*invDet;
		
		final float a8 = ( m.m[7]*(m.m[8]*m.m[13] - m.m[9]*m.m[12]) + m.m[4]*(m.m[9]*m.m[15] - m.m[11]*m.m[13]) + m.m[5]*(m.m[11]*m.m[12] - m.m[8]*m.m[15]) )*invDet;
		final float a9 = ( m.m[11]*(m.m[0]*m.m[13] - m.m[1]*m.m[12]) + m.m[8]*(m.m[1]*m.m[15] - m.m[3]*m.m[13]) + m.m[9]*(m.m[3]*m.m[12] - m.m[0]*m.m[15]) )*invDet;
		final float a10 = ( m.m[15]*(m.m[0]*m.m[5] - m.m[1]*m.m[4]) + m.m[12]*(m.m[1]*m.m[7] - m.m[3]*m.m[5]) + m.m[13]*(m.m[3]*m.m[4] - m.m[0]*m.m[7]) )*invDet;
		final float a11 = ( m.m[3]*(m.m[5]*m.m[8] - m.m[4]*m.m[9]) + m.m[0]*(m.m[7]*m.m[9] - m.m[5]*m.m[11]) + m.m[1]*(m.m[4]*m.m[11] - m.m[7]*m.m[8]) )*invDet;
		
		final float a12 = ( m.m[4]*(m.m[10]*m.m[13] - m.m[9]*m.m[14]) + m.m[5]*(m.m[8]*m.m[14] - m.m[10]*m.m[12]) + m.m[6]*(m.m[9]*m.m[12] - m.m[8]*m.m[13]) )*invDet;
		final float a13 = ( m.m[8]*(m.m[2]*m.m[13] - m.m[1]*m.m[14]) + m.m[9]*(m.m[0]*m.m[14] - m.m[2]*m.m[12]) + m.m[10]*(m.m[1]*m.m[12] - m.m[0]*m.m[13]) )*invDet;
		final float a14 = ( m.m[12]*(m.m[2]*m.m[5] - m.m[1]*m.m[6]) + m.m[13]*(m.m[0]*m.m[6] - m.m[2]*m.m[4]) + m.m[14]*(m.m[1]*m.m[4] - m.m[0]*m.m[5]) )*invDet;
		final float a15 = ( m.m[0]*(m.m[5]*m.m[10] - m.m[6]*m.m[9]) + m.m[1]*(m.m[6]*m.m[8] - m.m[4]*m.m[10]) + m.m[2]*(m.m[4]*m.m[9] - m.m[5]*m.m[8]) )*invDet;
		
		this.m[0] = a0;    this.m[1] = a1;    this.m[2] = a2;    this.m[3] = a3;
		this.m[4] = a4;    this.m[5] = a5;    this.m[6] = a6;    this.m[7] = a7;
		this.m[8] = a8;    this.m[9] = a9;    this.m[10] = a10;  this.m[11] = a11;
		this.m[12] = a12;  this.m[13] = a13;  this.m[14] = a14;  this.m[15] = a15;
		
		return this;
	}
	
	/**
	 * Inverts only the 3x3 block and keeps this matrix's translation and bottom row. The result is
	 * therefore not the inverse of an affine matrix that carries a translation. The nine values
	 * are computed first, so this may be m.
	 */
	public final Mat4x4 inverse3x3(final Mat4x4 m) {
		final float det = m.determinant3x3();
		
		if(det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		
		final float invDet = 1 / det;
		
		final float a0 = (m.m[5]*m.m[10] - m.m[6]*m.m[9]) * invDet;    final float a1 = (m.m[9]*m.m[2] - m.m[10]*m.m[1]) * invDet;    final float a2 = (m.m[1]*m.m[6] - m.m[2]*m.m[5]) * invDet;
		final float a4 = (m.m[6]*m.m[8] - m.m[4]*m.m[10]) * invDet;    final float a5 = (m.m[10]*m.m[0] - m.m[8]*m.m[2]) * invDet;    final float a6 = (m.m[2]*m.m[4] - m.m[0]*m.m[6]) * invDet;
		final float a8 = (m.m[4]*m.m[9] - m.m[5]*m.m[8]) * invDet;     final float a9 = (m.m[8]*m.m[1] - m.m[9]*m.m[0]) * invDet;     final float a10 = (m.m[0]*m.m[5] - m.m[1]*m.m[4]) * invDet;
		
		this.m[0] = a0;    this.m[1] = a1;    this.m[2] = a2;
		this.m[4] = a4;    this.m[5] = a5;    this.m[6] = a6;
		this.m[8] = a8;    this.m[9] = a9;    this.m[10] = a10;
		
		return this;
	}
	
	/**
	 * Uses the same cofactors as inverse but stores each at its mirrored index, which gives (m^-1)
	 * transposed in one pass. A plane (n, d) that holds for points p then holds, after this
	 * transform, for the points M p.
	 */
	public final Mat4x4 inverseTranspose(final Mat4x4 m) {
		final float det = m.determinant();
		
		if(det == 0) {
			throw new IllegalArgumentException("Determinant is 0");
		}
		
		final float invDet = 1/det;
		
		final float a0 = ( m.m[5]*(m.m[10]*m.m[15] - m.m[11]*m.m[14]) + m.m[6]*(m.m[11]*m.m[13] - m.m[9]*m.m[15]) + m.m[7]*(m.m[9]*m.m[14] - m.m[10]*m.m[13]) )*invDet;
		final float a4 = ( m.m[9]*(m.m[2]*m.m[15] - m.m[3]*m.m[14]) + m.m[10]*(m.m[3]*m.m[13] - m.m[1]*m.m[15]) + m.m[11]*(m.m[1]*m.m[14] - m.m[2]*m.m[13]) )*invDet;
		final float a8 = ( m.m[13]*(m.m[2]*m.m[7] - m.m[3]*m.m[6]) + m.m[14]*(m.m[3]*m.m[5] - m.m[1]*m.m[7]) + m.m[15]*(m.m[1]*m.m[6] - m.m[2]*m.m[5]) )*invDet;
		final float a12 = ( m.m[1]*(m.m[7]*m.m[10] - m.m[6]*m.m[11]) + m.m[2]*(m.m[5]*m.m[11] - m.m[7]*m.m[9]) + m.m[3]*(m.m[6]*m.m[9] - m.m[5]*m.m[10]) )*invDet;
		
		final float a1 = ( m.m[6]*(m.m[8]*m.m[15] - m.m[11]*m.m[12]) + m.m[7]*(m.m[10]*m.m[12] - m.m[8]*m.m[14]) + m.m[4]*(m.m[11]*m.m[14] - m.m[10]*m.m[15]) )*invDet;
		final float a5 = ( m.m[10]*(m.m[0]*m.m[15] - m.m[3]*m.m[12]) + m.m[11]*(m.m[2]*m.m[12] - m.m[0]*m.m[14]) + m.m[8]*(m.m[3]*m.m[14] - m.m[2]*m.m[15]) )*invDet;
		final float a9 = ( m.m[14]*(m.m[0]*m.m[7] - m.m[3]*m.m[4]) + m.m[15]*(m.m[2]*m.m[4] - m.m[0]*m.m[6]) + m.m[12]*(m.m[3]*m.m[6] - m.m[2]*m.m[7]) )*invDet;
		final float a13 = ( m.m[2]*(m.m[7]*m.m[8] - m.m[4]*m.m[11]) + m.m[3]*(m.m[4]*m.m[10] - m.m[6]*m.m[8]) + m.m[0]*(m.m[6]*m.m[11] - m.m[7]*m.m[10]) )*invDet;
		
		final float a2 = ( m.m[7]*(m.m[8]*m.m[13] - m.m[9]*m.m[12]) + m.m[4]*(m.m[9]*m.m[15] - m.m[11]*m.m[13]) + m.m[5]*(m.m[11]*m.m[12] - m.m[8]*m.m[15]) )*invDet;
		final float a6 = ( m.m[11]*(m.m[0]*m.m[13] - m.m[1]*m.m[12]) + m.m[8]*(m.m[1]*m.m[15] - m.m[3]*m.m[13]) + m.m[9]*(m.m[3]*m.m[12] - m.m[0]*m.m[15]) )*invDet;
		final float a10 = ( m.m[15]*(m.m[0]*m.m[5] - m.m[1]*m.m[4]) + m.m[12]*(m.m[1]*m.m[7] - m.m[3]*m.m[5]) + m.m[13]*(m.m[3]*m.m[4] - m.m[0]*m.m[7]) )*invDet;
		final float a14 = ( m.m[3]*(m.m[5]*m.m[8] - m.m[4]*m.m[9]) + m.m[0]*(m.m[7]*m.m[9] - m.m[5]*m.m[11]) + m.m[1]*(m.m[4]*m.m[11] - m.m[7]*m.m[8]) )*invDet;
		
		final float a3 = ( m.m[4]*(m.m[10]*m.m[13] - m.m[9]*m.m[14]) + m.m[5]*(m.m[8]*m.m[14] - m.m[10]*m.m[12]) + m.m[6]*(m.m[9]*m.m[12] - m.m[8]*m.m[13]) )*invDet;
		final float a7 = ( m.m[8]*(m.m[2]*m.m[13] - m.m[1]*m.m[14]) + m.m[9]*(m.m[0]*m.m[14] - m.m[2]*m.m[12]) + m.m[10]*(m.m[1]*m.m[12] - m.m[0]*m.m[13]) )*invDet;
		final float a11 = ( m.m[12]*(m.m[2]*m.m[5] - m.m[1]*m.m[6]) + m.m[13]*(m.m[0]*m.m[6] - m.m[2]*m.m[4]) + m.m[14]*(m.m[1]*m.m[4] - m.m[0]*m.m[5]) )*invDet;
		final float a15 = ( m.m[0]*(m.m[5]*m.m[10] - m.m[6]*m.m[9]) + m.m[1]*(m.m[6]*m.m[8] - m.m[4]*m.m[10]) + m.m[2]*(m.m[4]*m.m[9] - m.m[5]*m.m[8]) )*invDet;
		
		this.m[0] = a0;    this.m[1] = a1;    this.m[2] = a2;    this.m[3] = a3;
		this.m[4] = a4;    this.m[5] = a5;    this.m[6] = a6;    this.m[7] = a7;
		this.m[8] = a8;    this.m[9] = a9;    this.m[10] = a10;  this.m[11] = a11;
		this.m[12] = a12;  this.m[13] = a13;  this.m[14] = a14;  this.m[15] = a15;
		
		return this;
	}
	
	// Frustum Projection function
	// Near and far to positive (like in OpenGL)
	public final Mat4x4 setFrustumProjection(final float left, final float right, final float bottom, final float top, final float near, final float far) {
		// k is negative for near < far and infinite when they are equal. Eye-space z = -near maps
		// to depth -1 and z = -far to +1, and m[11] = -1 makes clip w equal to -z.
		final float k = 1.0f/(near - far);
		this.m[0] = (near * 2.0f) / (right - left);           this.m[4] = 0.0f;     this.m[8] = (right + left) / (right - left);   this.m[12] = 0.0f;
		this.m[1] = 0.0f;                                     this.m[5] = (near * 2.0f) / (top - bottom);  this.m[9] = (top + bottom) / (top - bottom);      this.m[13] = 0.0f;
		this.m[2] = 0.0f;                                     this.m[6] = 0.0f;     this.m[10] = (far + near)*k;             this.m[14] = near*2.0f*far*k;
		this.m[3] = 0.0f;                                     this.m[7] = 0.0f;     this.m[11] = -1.0f;             this.m[15] = 0.0f;
		return this;
	}
	
	// Perspective Projection function
	// FovY - in degrees, all others takes just as is
	// Near and far to positive (like in OpenGL)
	public final Mat4x4 setPerspectiveProjection(final float fovY, final float aspect, final float near, final float far) {
		// half of fovY, converted to radians
		final float ang = fovY * 0.008726646f;
		// Example: fovY = 90 gives a half-angle of about 0.785 rad and cotan = 1, so m[5] = 1 and
		// m[0] = 1/aspect; a smaller fovY gives a larger cotan and a narrower view. The cosine is
		// widened to double before dividing, and the quotient is cast back to float. The depth
		// rows match setFrustumProjection.
		final float k = 1.0f / (near - far);
		final float cotan = (float)(MathFunc.cos(ang) / (double)MathFunc.sin(ang));
		this.m[0] = cotan / aspect;        this.m[4] = 0.0f;     this.m[8] = 0.0f;                 this.m[12] = 0.0f;
		this.m[1] = 0.0f;                  this.m[5] = cotan;    this.m[9] = 0.0f;                 this.m[13] = 0.0f;
		this.m[2] = 0.0f;                  this.m[6] = 0.0f;     this.m[10] = (far + near)*k;             this.m[14] = near*2.0f*far*k;
		this.m[3] = 0.0f;                           this.m[7] = 0.0f;     this.m[11] = -1.0f;             this.m[15] = 0.0f;
		return this;
	}
	
	/**
	 * Sets this matrix to proj with its third row (indices 2, 6, 10 and 14) rewritten so the near
	 * clip plane lies on clip, a plane given in model space; proj and model are only read. The
	 * plane is first taken into eye space with the inverse-transpose of model, and its xyz part is
	 * copied to v. pm and v are pooled and freed at the end, while the two Vec4 temporaries are
	 * plain objects.
	 */
	public final void obliqueClipPlane(final Mat4x4 proj, final Mat4x4 model, final Plane clip) {
		final Mat4x4 pm = MemoryAllocator.allocMat();
		final Vec3 v = MemoryAllocator.allocVec3();
		final Vec4 plane = new Vec4();
		
		pm.inverseTranspose(model);
		plane.set(clip.getNormal(), clip.getD());
		pm.multiply(plane, plane);
		
		v.set(plane);
		
		// if plane behind near plane - just use projection matrix
		if(!(plane.w <= 0 && plane.z <= 0)) {
			pm.multiplyProjectionModelview(proj, model);
			pm.inverseTranspose(pm);
			plane.set(clip.getNormal(), clip.getD());
			pm.multiply(plane, plane);
			
			// An exactly zero z is left undivided, which avoids a division by zero.
			if(plane.z != 0) {
				plane.divide(plane, MathFunc.abs(plane.z));
			}
			
			plane.w -= 1;
			
			if(plane.z < 0) {
				plane.multiply(plane, -1);
			}
			
			proj.multiplyTransposed(plane, plane);
			this.set(proj);
			this.m[2] = plane.x;
			this.m[6] = plane.y;
			this.m[10] = plane.z;
			this.m[14] = plane.w;
		} else {
			// create corner point on far plane
			final float len = plane.w / v.normalize();
			final Vec4 q = new Vec4();
			q.set(v.x > 0 ? 1 : (v.x < 0 ? -1 : 0), v.y > 0 ? 1 : (v.y < 0 ? -1 : 0), 1, 1);
			pm.inverse(proj);
			pm.multiply(q, q);
			
			// and calculate clipped plane
			plane.set(v.x, v.y, v.z, len);
			plane.multiply(plane, 2.0f / plane.dot(q));
			q.set(proj.m[3], proj.m[7], proj.m[11], proj.m[15]);
			plane.subtract(plane, q);
			this.set(proj);
			this.m[2] = plane.x;
			this.m[6] = plane.y;
			this.m[10] = plane.z;
			this.m[14] = plane.w;
		}
		
		MemoryAllocator.free(v);
		MemoryAllocator.free(pm);
	}
	
	/**
	 * Recovers near from a perspective or frustum matrix. With m[10] = (f+n)/(n-f) and m[14] =
	 * 2nf/(n-f), m[10] - 1 = 2f/(n-f), which leaves n. Example, near 1 and far 3: m[10] = -2 and
	 * m[14] = -3, so -3 / -3 = 1.
	 */
	public final float getPerspectiveNear() {
		return this.m[14] / (this.m[10] - 1.0f);
	}
	
	/**
	 * Same algebra with m[10] + 1 = 2n/(n-f); the example gives -3 / -1 = 3. The formula fits only
	 * the perspective depth row, not setOrthographicProjection's.
	 */
	public final float getPerspectiveFar() {
		return this.m[14] / (this.m[10] + 1.0f);
	}
	
	// OrthoGraphic Projection function
	// Near and far must be positive (like in OpenGL)
	public final Mat4x4 setOrthographicProjection(final float left, final float right, final float bottom, final float top, final float near, final float far) {
		// Each reciprocal becomes infinite when its two bounds are equal. x and y within their
		// bounds map to -1..1, eye z = -near maps to -1 and -far to +1. The bottom row (0,0,0,1)
		// keeps w at 1.
		final float rl = 1.0f / (right - left);
		final float tb = 1.0f / (top - bottom);
		final float fn = 1.0f / (near - far);
		
		this.m[0] = 2.0f*rl;     this.m[4] = 0.0f;      this.m[8] = 0.0f;       this.m[12] = -(right+left)*rl;
		this.m[1] = 0.0f;        this.m[5] = 2.0f*tb;   this.m[9] = 0.0f;       this.m[13] = -(top+bottom)*tb;
		this.m[2] = 0.0f;        this.m[6] = 0.0f;      this.m[10] = 2.0f*fn;   this.m[14] = (far+near)*fn;
		this.m[3] = 0.0f;        this.m[7] = 0.0f;      this.m[11] = 0.0f;      this.m[15] = 1.0f;
		
		return this;
	}
	
	/**
	 * Enlarges the w by h region centred at pixel (x, y) so it fills the whole NDC square. If w or
	 * h is not positive, the method returns at once and this is unchanged. Example: viewport at
	 * (0,0) sized 800 by 600, centre (400,300), w = h = 10 gives sx = 80, sy = 60 and zero
	 * offsets. Pixel 405 lies at NDC 0.0125, which is scaled to 1.
	 */
	public final Mat4x4 setPickMatrix(final float x, final float y, final float w, final float h, final Viewport viewport) {
		if(w <= 0 || h <= 0) {
			return this;
		}
		
		final float sx = viewport.width / w;
		final float sy = viewport.height / h;
		this.m[0] = sx;  this.m[4] = 0;   this.m[8] = 0;        this.m[12] = (viewport.width + 2*(viewport.x - x)) / w;
		this.m[1] = 0;   this.m[5] = sy;  this.m[9] = 0;        this.m[13] = (viewport.height + 2*(viewport.y - y)) / h;
		this.m[2] = 0;   this.m[6] = 0;   this.m[10] = 1;       this.m[14] = 0;
		this.m[3] = 0;   this.m[7] = 0;   this.m[11] = 0;       this.m[15] = 1;
		
		return this;
	}
}
