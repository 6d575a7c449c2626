/*
 * Tests quaternion and geometry maths against matrix results: rotations and their matrix round
 * trips, products and Euler orders, axis-angle reading, slerp, vector rotation and swing-twist
 * decomposition, look-at rotations, Transform rebuilt from a matrix, signed distances on planes,
 * lines and circles, pixel areas, and colour byte conversion. Assertions mostly compare against a
 * second route to the same result within EPS.
 */
package com.ixledex.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuatTest {
	/**
	 * The tolerance for float comparisons that go through trigonometry.
	 */
	private static final float EPS = 1e-5f;
	private static final float HALF_PI = (float)(Math.PI / 2);
	
	private static void assertVec(final float x, final float y, final float z, final Vec3 v) {
		assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, EPS);
	}
	
	private static void assertSameRotation(final Quat expected, final Quat actual) {
		// Treats two quaternions as the same rotation when their distance is within EPS of zero.
		assertEquals(0, expected.distance(actual), EPS);
	}
	
	@Test
	public void rotationAgreesWithMatrixAndRoundTripsThroughIt() {
		// The axis has length 2, yet a quarter turn about z still takes unit X to unit Y, so its
		// length does not scale the rotation.
		final Quat q = new Quat().setAxisAngle(new Vec3(0, 0, 2), HALF_PI);
		assertVec(0, 1, 0, q.rotate(new Vec3(), Vec3.AXIS_X));
		// The transposed rotation undoes the forward one: Y goes back to X.
		assertVec(1, 0, 0, q.rotateTransposed(new Vec3(), new Vec3(0, 1, 0)));
		
		final Vec3 axis = new Vec3(1, -2, 3);
		final Quat r = new Quat().setAxisAngle(axis, 2.5f);
		final Mat4x4 expected = Mat4x4.identity().setAxisAngle(axis, 2.5f);
		final Mat4x4 m = r.getMatrix3x3(Mat4x4.identity());
		assertArrayEquals(expected.m, m.m, EPS);
		final Vec3 v = new Vec3(0.3f, 4, -1);
		final Vec3 rv = r.rotate(new Vec3(), v);
		assertEquals(0, m.transform(new Vec3(), v).distance(rv), EPS);
		// a half turn has trace -1 and takes the non-trace branches
		for(final Quat t : new Quat[] {r, new Quat().setAxisAngle(axis, (float)Math.PI), new Quat().setAxisAngle(Vec3.AXIS_Y, 3.1f)}) {
			assertSameRotation(t, new Quat().setRotationMatrix(t.getMatrix3x3(Mat4x4.identity())));
		}
		// Mat4x4.rotate multiplies on the right: (A * R) v = A (R v)
		final Mat4x4 a = Mat4x4.identity().setRotationX(0.7f).rotate(r);
		assertEquals(0, Mat4x4.identity().setRotationX(0.7f).transform(new Vec3(), rv).distance(a.transform(new Vec3(), v)), EPS);
	}
	
	@Test
	public void productsAndEulerAnglesComposeLikeMatrices() {
		final Quat a = new Quat().setAxisAngle(new Vec3(1, 1, 0), 0.8f);
		final Quat b = new Quat().setAxisAngle(new Vec3(0, 1, -1), -1.9f);
		// multiply(a, b) rotates by b first and then by a, as the check below shows.
		final Quat ab = new Quat().multiply(a, b);
		final Vec3 v = new Vec3(1, 2, 3);
		assertEquals(0, a.rotate(new Vec3(), b.rotate(new Vec3(), v)).distance(ab.rotate(new Vec3(), v)), EPS);
		// divide(ab, b) removes b and gives back a.
		assertSameRotation(a, new Quat().divide(ab, b));
		assertSameRotation(new Quat(), ab.clone().multiply(ab, ab.clone().invert()));
		
		// Each Euler order must give the same matrix as its Mat4x4 counterpart.
		assertArrayEquals(Mat4x4.identity().setAnglesXYZ(0.4f, -1.1f, 2).m, new Quat().setAnglesXYZ(0.4f, -1.1f, 2).getMatrix3x3(Mat4x4.identity()).m, EPS);
		assertArrayEquals(Mat4x4.identity().setAnglesZYX(0.4f, -1.1f, 2).m, new Quat().setAnglesZYX(0.4f, -1.1f, 2).getMatrix3x3(Mat4x4.identity()).m, EPS);
	}
	
	@Test
	public void axisAngleSlerpAndDecompositionsTakeTheShortWay() {
		final Vec3 axis = new Vec3();
		// a turn by 0.5 - 2 pi has w < 0; the angle comes back as the same rotation in [0, pi]
		assertEquals(0.5f, new Quat().setAxisAngle(Vec3.AXIS_Z, (float)(0.5 - 2 * Math.PI)).getAxisAngle(axis), EPS);
		assertVec(0, 0, 1, axis);
		// The identity quaternion gives angle 0 and falls back to X as its axis.
		assertEquals(0, new Quat().getAxisAngle(axis), 0);
		assertVec(1, 0, 0, axis);
		
		// halfway from 0 to 90 degrees, also when the end is given as -q
		final Quat end = new Quat().setAxisAngle(Vec3.AXIS_Z, HALF_PI);
		// -end is the same quarter turn; slerp still goes the short way and gives an eighth turn.
		final Quat half = new Quat().slerp(new Quat(), new Quat(-end.x, -end.y, -end.z, -end.w), 0.5f);
		assertSameRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, HALF_PI / 2), half);
		
		final Vec3 from = new Vec3(1, 2, 0);
		final Vec3 to = new Vec3(0, -1, 3);
		// from and to differ in length, so the turned vector is scaled by |to| / |from| before
		// comparing.
		final Vec3 turned = new Quat().setVectorRotation(from, to).rotate(new Vec3(), from);
		assertEquals(0, turned.multiply(to.magnitude() / from.magnitude()).distance(to), EPS);
		// (-2, -4, 0) points opposite from, so the rotation is a half turn that takes from to
		// -from.
		assertVec(-1, -2, 0, new Quat().setVectorRotation(from, new Vec3(-2, -4, 0)).rotate(new Vec3(), from));
		
		final Quat total = new Quat().multiply(new Quat().setAxisAngle(Vec3.AXIS_X, 0.6f), new Quat().setAxisAngle(Vec3.AXIS_Y, -0.9f));
		final Quat swing = new Quat(), twist = new Quat();
		// Splits total into a twist about Y and a swing; swing * twist rebuilds total, the twist
		// holds the -0.9 turn about Y (read as 0.9 about -Y), and the swing has no Y component.
		total.getTwistDecomposition(swing, twist, Vec3.AXIS_Y);
		assertSameRotation(total, new Quat().multiply(swing, twist));
		assertEquals(0.9f, twist.getAxisAngle(axis), EPS);
		assertVec(0, -1, 0, axis);
		assertEquals(0, swing.y, EPS);
	}
	
	@Test
	public void lookAtRotationIsTheCameraOrientation() {
		final Vec3 eye = new Vec3(1, 2, 3);
		// Eye (1, 2, 3) to target (4, 2, -1) is (3, 0, -4), of length 5, so forward is (0.6, 0,
		// -0.8).
		final Mat4x4 view = Mat4x4.identity().lookAt(eye, new Vec3(4, 2, -1), Vec3.AXIS_Y);
		final Quat q = view.getLookAtRotation(new Quat());
		assertVec(0.6f, 0, -0.8f, q.getLookAtForward(new Vec3()));
		assertVec(0, 1, 0, q.getLookAtUp(new Vec3()));
		assertEquals(0, view.getLookAtLeft(new Vec3()).distance(q.getLookAtLeft(new Vec3())), EPS);
		// lookAt from the quaternion and the eye rebuilds the same view matrix.
		assertArrayEquals(view.m, Mat4x4.identity().lookAt(q, eye).m, EPS);
	}
	
	@Test
	public void transformRebuildsAffineMatricesFromThePolarDecomposition() {
		// Position, rotation, a scale rotation and a non-uniform scale together make a general
		// affine matrix for setMatrix to take apart.
		final Transform source = new Transform().setPosition(new Vec3(5, -6, 7)).setRotation(new Quat().setAxisAngle(new Vec3(1, 2, 2), 1.2f))
				.setScaleRotate(new Quat().setAxisAngle(Vec3.AXIS_Z, 0.4f)).setScale(new Vec3(2, 0.5f, 3));
		for(final boolean inverse : new boolean[] {false, true}) {
			source.setInverseAxis(inverse);
			final Mat4x4 m = source.getMatrix(new Mat4x4());
			final Transform t = new Transform().setMatrix(m);
			assertArrayEquals(m.m, t.getMatrix(new Mat4x4()).m, 1e-4f);
			assertTrue(t.hasScale());
			// setMatrix recovers the inverse-axis flag from the matrix for both settings.
			assertEquals(inverse, t.isInverseAxis());
		}
		// a rigid matrix keeps no scale; a flat one (zero scale on an axis) still rebuilds
		final Mat4x4 rigid = Mat4x4.identity().setAnglesXYZ(0.3f, 1, -2);
		final Transform t = new Transform().setMatrix(rigid);
		assertFalse(t.hasScale());
		assertArrayEquals(rigid.m, t.getMatrix(new Mat4x4()).m, EPS);
		// A zero scale on y makes the matrix singular, but it must still rebuild within 1e-4.
		final Mat4x4 flat = rigid.clone().scale3x3(new Vec3(1, 0, 2));
		assertArrayEquals(flat.m, new Transform().setMatrix(flat).getMatrix(new Mat4x4()).m, 1e-4f);
	}
	
	@Test
	public void planeLineAndCircleMeasureSignedDistances() {
		// The normal (0, 0, 2) becomes (0, 0, 1); through (1, 1, 3) that gives d = -3, and a point
		// at z 5 lies 2 above.
		final Plane plane = new Plane().setFromNormal(new Vec3(0, 0, 2), new Vec3(1, 1, 3));
		assertEquals(-3, plane.getD(), EPS);
		assertEquals(2, plane.distance(new Vec3(9, 9, 5)), EPS);
		assertVec(9, 8, 3, plane.projectPoint(new Vec3(), new Vec3(9, 8, -1)));
		// The X and Y directions through (0, 0, -1) give the plane z = -1, one unit from the
		// origin.
		assertEquals(1, new Plane().setFromDirections(Vec3.AXIS_X, Vec3.AXIS_Y, new Vec3(0, 0, -1)).distance(Vec3.ZERO), EPS);
		
		// from z 5 towards +z the plane at z 3 lies behind: only the two-way form finds it
		final Vec3 hit = new Vec3(7, 7, 7), dir = new Vec3(1, 0, 1);
		// When the plane lies behind, the one-way form fails and leaves hit unchanged.
		assertFalse(plane.projectAlongDirection(hit, new Vec3(0, 0, 5), dir));
		assertVec(7, 7, 7, hit);
		// Going back 2 along (1, 0, 1) from (0, 0, 5) reaches z 3 at (-2, 0, 3); dir is both an
		// input and the output.
		assertTrue(plane.projectAlongDirection(dir, new Vec3(0, 0, 5), dir, true));
		assertVec(-2, 0, 3, dir);
		// X runs parallel to the plane, so no hit is found even in two-way mode.
		assertFalse(plane.projectAlongDirection(hit, Vec3.ZERO, Vec3.AXIS_X, true));
		
		// The line starts at (1, 1, 1) and runs along y; (5, -1, 9) minus the start is (4, -2, 8),
		// whose y part gives -2.
		assertEquals(-2, new Line().setDirection(new Vec3(1, 1, 1), new Vec3(0, 3, 0)).distanceAlongLine(new Vec3(5, -1, 9)), EPS);
		// Centre (0, 0, 1), normal along z, radius 2: the plane is z = 1, so a point at z 2 lies 1
		// away.
		final Circle circle = new Circle(new Vec3(0, 0, 1), new Vec3(0, 0, 3), 2);
		assertEquals(1, circle.getPlane(new Plane()).distance(new Vec3(4, 4, 2)), EPS);
		// (0, -7, 9) drops onto z 1 and is pulled to radius 2, giving (0, -2, 1).
		assertVec(0, -2, 1, circle.projectPoint(new Vec3(), new Vec3(0, -7, 9)));
		// A point on the axis has no direction of its own, yet still projects onto the rim, 2 from
		// the centre.
		assertEquals(2, circle.projectPoint(new Vec3(), new Vec3(0, 0, 4)).distance(new Vec3(0, 0, 1)), EPS);
	}
	
	@Test
	public void areasIntersectOnlyWhenSharingPixels() {
		// a has y2 of 20; an area starting at x 10 only touches its edge and a zero-width area
		// covers no pixels, so neither intersects, while one at (9, 19) shares a pixel.
		final Area a = new Area().setPoints(0, 10, 0, 20);
		assertEquals(20, a.getY2());
		assertFalse(new Area(10, 0, 5, 5).intersectWith(a));
		assertFalse(new Area(2, 2, 0, 5).intersectWith(a));
		assertTrue(new Area(9, 19, 5, 5).intersectWith(a));
		
		final Area b = new Area(5, -5, 10, 10);
		// intersection clips b in place to x 5 to 10 and y 0 to 5.
		assertTrue(b.intersection(a));
		assertArrayEquals(new int[] {5, 0, 5, 5}, new int[] {b.x, b.y, b.width, b.height});
		assertTrue(b.isIncludedIn(a));
		assertFalse(a.isIncludedIn(b));
		// With no overlap, intersection returns false and leaves b with width 0.
		assertFalse(b.intersection(new Area(50, 50, 1, 1)));
		assertEquals(0, b.width);
	}
	
	@Test
	public void colorBytesAreUnsignedAndClamped() {
		// 0.5 rounds to 128, while 7 and -1 clamp to 255 and 0.
		assertArrayEquals(new byte[] {(byte)128, (byte)255, 0}, new byte[] {Color4.floatToByte(0.5f), Color4.floatToByte(7), Color4.floatToByte(-1)});
		final int argb = 0x80112233;
		// Index 0 is red 0x11 and index 3 is alpha 0x80, taken from the top byte of the ARGB int.
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33, (byte)0x80},
				new byte[] {Color4.intToByte(argb, 0), Color4.intToByte(argb, 1), Color4.intToByte(argb, 2), Color4.intToByte(argb, 3)});
		final byte[] rgba = {(byte)255, 0, (byte)128, 51};
		final Color4 c = new Color4().set(rgba);
		// Bytes are read unsigned: 255 gives 1, and 51 / 255 gives 0.2.
		assertArrayEquals(new float[] {1, 0, 128 / 255f, 0.2f}, new float[] {c.r, c.g, c.b, c.a}, EPS);
		assertArrayEquals(rgba, c.get(new byte[4]));
	}
}
