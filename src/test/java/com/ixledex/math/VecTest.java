/*
 * Checks Vec3 and the related value types, Interpolator, Percent and the MathFunc helpers against
 * small hand-computed cases. Most tests write results into a fresh vector or into one of the
 * inputs and compare components through assertVec with a shared tolerance. Worked numbers in the
 * asserts show the conventions: angle in degrees, angleOriented in radians, interpolation
 * unclamped, rounding toward negative infinity or half up.
 */
package com.ixledex.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class VecTest {
	private static final float EPS = 1e-5f;
	/**
	 * angleOriented returns radians, so its checks compare against this.
	 */
	private static final float HALF_PI = (float)(Math.PI / 2);
	
	/**
	 * Compares the three components as one array, so a failure shows the whole vector.
	 */
	private static void assertVec(final float x, final float y, final float z, final Vec3 v) {
		assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, EPS);
	}
	
	@Test
	public void crossIsRightHandedAndMayAliasItsInputs() {
		// X cross Y gives +Z, the right-handed order.
		assertVec(0, 0, 1, new Vec3().cross(Vec3.AXIS_X, Vec3.AXIS_Y));
		final Vec3 a = new Vec3(1, 2, 3);
		final Vec3 b = new Vec3(-2, 0.5f, 4);
		final Vec3 c = new Vec3().cross(a, b);
		// The cross product is perpendicular to both inputs.
		assertEquals(0, c.dot(a), EPS);
		assertEquals(0, c.dot(b), EPS);
		// the result written into a must use a's old value
		assertVec(c.x, c.y, c.z, a.cross(a, b));
		// The dot product is 1·-2 + 2·0.5 + 3·4 = 11.
		assertEquals(-2 + 1 + 12, new Vec3(1, 2, 3).dot(b), EPS);
	}
	
	@Test
	public void normalizeReturnsTheOldLengthAndLeavesZeroAlone() {
		final Vec3 v = new Vec3(3, 0, -4);
		// normalize returns the length before scaling: √(9+16) = 5.
		assertEquals(5, v.normalize(), EPS);
		assertVec(0.6f, 0, -0.8f, v);
		final Vec3 zero = new Vec3();
		// A zero vector returns 0 and stays zero instead of becoming NaN.
		assertEquals(0, zero.normalize(), 0);
		assertTrue(zero.isZeroVector());
		// Rescales to length 10 along the same direction.
		assertVec(0, 0, 10, new Vec3(0, 0, 2).magnitude(10));
		// Takes reciprocals per component: 1/2, 1/-4 and 1/0.5.
		assertVec(0.5f, -0.25f, 2, new Vec3().invert(new Vec3(2, -4, 0.5f)));
	}
	
	@Test
	public void anglesIgnoreLengthAndOrientedOnesAreSignedByTheAxis() {
		// angle is in degrees, like the smoothing angles it is compared with
		assertEquals(90, new Vec3(5, 0, 0).angle(new Vec3(0, 0, -3)), 1e-4f);
		// Opposite directions give 180 regardless of length.
		assertEquals(180, Vec3.AXIS_X.angle(new Vec3(-2, 0, 0)), 1e-4f);
		final Vec3 a = new Vec3(2, 0, 0);
		final Vec3 b = new Vec3(0, 3, 0);
		assertEquals(HALF_PI, a.angleOriented(b, Vec3.AXIS_Z), EPS);
		// Flipping the reference axis flips the sign.
		assertEquals(-HALF_PI, a.angleOriented(b, new Vec3(0, 0, -1)), EPS);
		// the signed angle turns a onto b with the same convention as Mat4x4.setAxisAngle
		final Vec3 axis = new Vec3().cross(a, new Vec3(1, 1, 0));
		// The axis is (2,0,0) × (1,1,0) = (0,0,2), so the signed angle is +45°.
		final float angle = a.angleOriented(new Vec3(1, 1, 0), axis);
		// Turning X by that angle about that axis lands on (√½,√½,0).
		final Vec3 turned = Mat4x4.identity().setAxisAngle(axis, angle).transform(new Vec3(), Vec3.AXIS_X);
		assertVec((float)Math.sqrt(0.5), (float)Math.sqrt(0.5), 0, turned);
	}
	
	@Test
	public void projectKeepsThePartAlongAnUnnormalizedAxis() {
		final Vec3 v = new Vec3(3, 4, 5);
		// (v·n)/(n·n)·n = (10/4)·(0,0,2) = (0,0,5), so the axis need not be unit length.
		final Vec3 along = new Vec3().project(new Vec3(0, 0, 2), v);
		assertVec(0, 0, 5, along);
		// What is left after removing the projection is perpendicular to the axis.
		assertVec(3, 4, 0, new Vec3().subtract(v, along));
	}
	
	@Test
	public void interpolationIsLinearAndUnclamped() {
		final Vec3 a = new Vec3(0, 10, -2);
		final Vec3 b = new Vec3(4, 20, 2);
		// a + 0.25(b − a) = (0+1, 10+2.5, −2+1).
		assertVec(1, 12.5f, -1, new Vec3().interpolate(a, b, 0.25f));
		// t 2 extrapolates past b: (0+8, 10+20, −2+8).
		assertVec(8, 30, 6, new Vec3().interpolate(a, b, 2));
		final float[] buffer = new float[5];
		// The midpoint (2,15,0) is written from buffer offset 2.
		a.interpolateNoCheck(b, 0.5f, buffer, 2);
		assertArrayEquals(new float[] {0, 0, 2, 15, 0}, buffer, EPS);
		// The midpoint (0.5,2) is scaled by (2,10) and then offset by (1,−1), giving (2,19) at
		// offset 0.
		new Vec2(0, 1).interpolateScaleAddNoCheck(new Vec2(1, 3), 0.5f, 2, 10, 1, -1, buffer, 0);
		assertArrayEquals(new float[] {2, 19}, new float[] {buffer[0], buffer[1]}, EPS);
		
		assertEquals(7.5f, Interpolator.interpolate(5, 10, 0.5f), EPS);
		// The expected 4 is the midpoint of 1 and 7.
		assertEquals(4, Interpolator.interpolateBilinear(0, 1, 2, 7, 1, 0.5), 1e-9);
		// corner v101 alone is 1, so the result is tx * (1 - ty) * tz
		assertEquals(0.5 * 0.75 * 0.25, Interpolator.interpolateTrilinear(0, 0, 0, 0, 0, 1, 0, 0, 0.5, 0.25, 0.25), 1e-9);
		// The halfway value of 0.2 and 0.6 is 0.4.
		final Percent p = new Percent().interpolate(new Percent(0.2f), new Percent(0.6f), 0.5f);
		assertEquals(0.4f, p.get(), EPS);
	}
	
	@Test
	public void boundsAndEqualityCompareValues() {
		// min starts at the largest value and max at the smallest, so the first point replaces
		// both.
		final Vec3 min = new Vec3().set(Vec3.MAX_VALUE);
		final Vec3 max = new Vec3().set(Vec3.MIN_VALUE);
		for(final Vec3 p : List.of(new Vec3(1, -5, 2), new Vec3(-3, 4, 0))) {
			min.min(min, p);
			max.max(max, p);
		}
		// Bounds are taken per component.
		assertEquals(new Vec3(-3, -5, 0), min);
		assertEquals(new Vec3(1, 4, 2), max);
		// -0 equals 0, so both must hash alike
		assertEquals(new Vec3(0, 0, 0).hashCode(), new Vec3(-0f, 0, -0f).hashCode());
		assertTrue(new Vec3().setUnit().isUnitVector());
		// isUnitVector is not a length-one test: (1,0,0) fails while the value from setUnit
		// passes.
		assertFalse(new Vec3(1, 0, 0).isUnitVector());
		// The duplicate (1,2) collapses, while (2,1) stays distinct, so the set holds 2.
		final HashSet<Vec2i> set = new HashSet<>(List.of(new Vec2i(1, 2), new Vec2i(1, 2), new Vec2i(2, 1)));
		assertEquals(2, set.size());
		assertEquals(-1, Vec3i.Z_NEG.get(2));
		assertEquals(new Percent(0.5f), new Percent().set(new Percent(0.5f)));
	}
	
	@Test
	public void mathFuncRoundingAndIntegerHelpers() {
		// floor rounds toward negative infinity, so −0.25 gives −1, not 0.
		assertEquals(-1, MathFunc.floor(-0.25f));
		// 2.5 rounds up to 3; 12.7 rounds to 13 and is clamped to 9.
		assertEquals(3, MathFunc.clampRound(2.5f, 0, 9));
		assertEquals(9, MathFunc.clampRound(12.7f, 0, 9));
		assertEquals(-500f, MathFunc.clamp(-800f, -500f, 0f), 0);
		// 0.5 lies above the upper bound 0.
		assertEquals(0.0, MathFuncDouble.clamp(0.5, -1, 0), 0);
		assertEquals(-1, MathFunc.sign(-7));
		assertEquals(256, MathFunc.nearestPowerOfTwo(256));
		// 300 is 44 above 256 and 212 below 512, so 256 is nearer; for 400 the gaps are 144 and
		// 112, so 512 wins.
		assertEquals(256, MathFunc.nearestPowerOfTwo(300));
		assertEquals(512, MathFunc.nearestPowerOfTwo(400));
		// Zero maps to 1.
		assertEquals(1, MathFunc.nearestPowerOfTwo(0));
		// pascal(n) gives the n binomial coefficients of row n − 1.
		assertArrayEquals(new int[] {1, 4, 6, 4, 1}, MathFunc.pascal(5));
		// Row 8 sums to 2⁸ = 256.
		assertEquals(256, MathFunc.sum(MathFunc.pascal(9)));
		// Values within a small tolerance of 1 count as one; 1.01 does not.
		assertTrue(MathFunc.isOneScale(0.99999f));
		assertFalse(MathFunc.isOneScale(1.01f));
		// The sorted set comes out in ascending order.
		assertArrayEquals(new int[] {1, 3, 8}, MathFunc.indiceSetToArray(new TreeSet<>(List.of(8, 1, 3))));
		assertArrayEquals(new float[] {0.5f, 2}, MathFunc.timeSetToArray(new TreeSet<>(List.of(2f, 0.5f))), 0);
	}
}
