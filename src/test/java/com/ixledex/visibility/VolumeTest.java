/*
 * Checks the visibility volumes. Computed boxes, spheres, cylinders and capsules must contain
 * every input point and be as small as possible, with degenerate inputs included. Intersection and
 * frustum tests are checked at touching edges, oriented volumes are converted to axis-aligned
 * ones, and octree iteration, search and neighbour lookup are exercised. Expected values are
 * worked from simple geometry and compared within EPS.
 */
package com.ixledex.visibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Circle;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeIteratorType;
import com.ixledex.scene.octree.bounds.PlanarBounds;
import com.ixledex.scene.octree.bounds.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class VolumeTest {
	private static final float EPS = 1e-4f;

	/**
	 * Compares x, y and z within EPS.
	 */
	private static void assertVec(final float x, final float y, final float z, final Vec3 v) {
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.x, v.y, v.z }, EPS);
	}

	@Test
	public void computedVolumesHoldEveryPointAndAreMinimal() {
		// points in a ball of radius 0.9 around c, plus c +- d with |d| = 1
		final Vec3 c = new Vec3(3, -1, 2), d = new Vec3(0.48f, 0.6f, 0.64f), p = new Vec3(), limited = new Vec3();
		// The fixed seed makes the random points repeatable.
		final Random random = new Random(7);
		final Vec3Array points = new Vec3Array(202);
		for (int i = 0; i < 200; i++) {
			// Rejection sampling keeps only points inside the unit ball. After scaling by 0.9,
			// every point lies within 0.9 of c.
			do p.set(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1); while (p.magnitude() > 1);
			points.set(i, p.multiply(0.9f).add(c));
		}
		// 0.48² + 0.6² + 0.64² = 1, so these two points lie 2 apart through c, and no sphere
		// smaller than radius 1 can hold both.
		points.set(200, new Vec3().add(c, d));
		points.set(201, new Vec3().subtract(c, d));
		final Box box = (Box) VolumeComputer.compute(VolumeType.BOX, points);
		final Sphere sphere = (Sphere) VolumeComputer.compute(VolumeType.SPHERE, points);
		final Cylinder cylinder = (Cylinder) VolumeComputer.compute(VolumeType.CYLINDER, points);
		final Vec3 min = Vec3.MAX_VALUE.clone(), max = Vec3.MIN_VALUE.clone();
		for (int i = 0; i < points.length; i++) {
			min.min(min, points.get(i, p));
			max.max(max, p);
			for (final IVolume<?> volume : new IVolume<?>[] { box, sphere, cylinder })
				assertTrue(volume + " " + p, volume.limitInVolume(limited, p).distance(p) < EPS);
		}
		assertVec(min.x, min.y, min.z, box.getMin());
		assertVec(max.x, max.y, max.z, box.getMax());
		// the two opposite points fix the smallest sphere
		assertVec(c.x, c.y, c.z, sphere.getCenter());
		assertEquals(1, sphere.getRadius(), EPS);
		// The cylinder stands along y: its height is the y extent, and its bottom sits at the
		// lowest y.
		assertEquals(max.y - min.y, cylinder.getHeight(), EPS);
		assertEquals(min.y, cylinder.getBottom(p).y, EPS);
		// a ring of radius 1 at y 0 between two points on its axis: caps end at those points
		final float[] ring = { 5, 3, 0, 5, -2, 0, 6, 0, 0, 4, 0, 0, 5, 0, 1, 5, 0, -1, 5.6f, 0, 0.8f, 4.4f, 0, -0.8f };
		final Capsule capsule = (Capsule) VolumeComputer.compute(VolumeType.CAPSULE, new Vec3Array(ring));
		assertEquals(1, capsule.getRadius(), EPS);
		// The axis points are 5 apart, and the height of 3 is that span less the radius of 1 at
		// each end.
		assertEquals(3, capsule.getHeight(), EPS);
		assertVec(5, -2, 0, capsule.getBottom(p));
	}

	@Test
	public void degeneratePointSets() {
		final Vec3Array one = new Vec3Array(new float[] { 1, 2, 3 });
		assertVec(1, 2, 3, ((Box) VolumeComputer.compute(VolumeType.BOX, one)).getMax());
		// A single point, or three equal points, gives radius 0.
		assertEquals(0, ((Sphere) VolumeComputer.compute(VolumeType.SPHERE, one)).getRadius(), 0);
		assertEquals(0, ((Sphere) VolumeComputer.compute(VolumeType.SPHERE, new Vec3Array(new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }))).getRadius(), EPS);
		// collinear: the end points span a diameter
		final Sphere line = (Sphere) VolumeComputer.compute(VolumeType.SPHERE, new Vec3Array(new float[] { 0, 0, 0, 4, 0, 0, 1, 0, 0, 3, 0, 0 }));
		assertVec(2, 0, 0, line.getCenter());
		assertEquals(2, line.getRadius(), EPS);
		// coplanar square corners: the circumscribed circle
		final Sphere square = (Sphere) VolumeComputer.compute(VolumeType.SPHERE, new Vec3Array(new float[] { 0, 0, 0, 2, 0, 0, 0, 0, 2, 2, 0, 2 }));
		// For a square of side 2, the circumradius is half the diagonal: √8 / 2 = √2.
		assertVec(1, 0, 1, square.getCenter());
		assertEquals((float) Math.sqrt(2), square.getRadius(), EPS);
		// a vertical line gives a cylinder of radius 0
		final Cylinder upright = (Cylinder) VolumeComputer.compute(VolumeType.CYLINDER, new Vec3Array(new float[] { 1, 0, 1, 1, 5, 1, 1, 2, 1 }));
		assertEquals(0, upright.getRadius(), EPS);
		assertEquals(5, upright.getHeight(), EPS);
		// With the extra argument 2, the single point yields no volume.
		assertNull(VolumeComputer.compute(VolumeType.BOX, one, 2));
	}

	@Test
	public void intersectionTestsAtTheEdges() {
		final Box unit = new Box(Vec3.ZERO, Vec3.ONE);
		// Boxes that share the face x = 1 count as intersecting; a gap of 0.01 makes them outside.
		assertEquals(IntersectTest.Intersect, new Box(new Vec3(1, 0, 0), new Vec3(2, 1, 1)).intersectTest(unit));
		assertEquals(IntersectTest.Outside, new Box(new Vec3(1.01f, 0, 0), new Vec3(2, 1, 1)).intersectTest(unit));
		assertEquals(IntersectTest.Inside, new Box(new Vec3(0, 0, 0), new Vec3(1, 0.5f, 1)).intersectTest(unit));
		// The result depends on the order: Inside holds only when the receiver lies within the
		// argument.
		assertEquals(IntersectTest.Intersect, unit.intersectTest(new Box(new Vec3(0, 0, 0), new Vec3(1, 0.5f, 1))));
		final Plane plane = new Plane().setFromNormal(Vec3.AXIS_X, Vec3.ZERO);
		// The box spans x 0 to 1 on the side the normal points to, touching the plane. Flipping
		// the normal makes it Outside, and a plane at 0.5 cuts it.
		assertEquals(IntersectTest.Inside, unit.intersectTest(plane));
		assertEquals(IntersectTest.Outside, unit.intersectTest(new Plane().setFromNormal(new Vec3(-1, 0, 0), Vec3.ZERO)));
		assertEquals(IntersectTest.Intersect, unit.intersectTest(new Plane().setFromNormal(Vec3.AXIS_X, new Vec3(0.5f, 0, 0))));
		// With true the result is the distance of the nearest corner (0); with false, the farthest
		// (1).
		assertEquals(0, unit.distanceToPlane(plane, true), EPS);
		assertEquals(1, unit.distanceToPlane(plane, false), EPS);
		final Sphere sphere = new Sphere(new Vec3(1, 0, 0), 1);
		// The sphere touches x = 0 from the positive side. Against other spheres, a centre
		// distance of 2 equals the sum of the radii and counts as intersecting.
		assertEquals(IntersectTest.Inside, sphere.intersectTest(plane));
		assertEquals(IntersectTest.Intersect, sphere.intersectTest(new Sphere(new Vec3(3, 0, 0), 1)));
		assertEquals(IntersectTest.Outside, sphere.intersectTest(new Sphere(new Vec3(3.01f, 0, 0), 1)));
		// The centre distance of 1 plus radius 1 equals the outer radius of 2, which still counts
		// as inside.
		assertEquals(IntersectTest.Inside, sphere.intersectTest(new Sphere(Vec3.ZERO, 2)));
	}

	@Test
	public void frustumKeepsWhatItSeesAndDropsWhatItDoesNot() {
		final Frustum frustum = new Frustum().update(new Mat4x4().setPerspectiveProjection(90, 1, 1, 10), Mat4x4.identity());
		// The camera looks down -z with near 1 and far 10. The point at z -5 is 5 from the far
		// plane at z -10.
		assertEquals(5, frustum.getPlane(5).distance(new Vec3(0, 0, -5)), EPS);
		// The 90° side plane is x = z, and (-6, 0, -5) lies |-6 + 5| / √2 ≈ 0.71 outside it.
		// Radius 1.5 reaches in; radius 0.5 does not.
		assertTrue(new Sphere(new Vec3(-6, 0, -5), 1.5f).insideFrustum(frustum));
		assertFalse(new Sphere(new Vec3(-6, 0, -5), 0.5f).insideFrustum(frustum));
		// The sphere reaches only to z -10.5, past the far plane. set copies the planes.
		assertFalse(new Sphere(new Vec3(0, 0, -11.5f), 1).insideFrustum(new Frustum().set(frustum)));
		// The box lies at positive z, behind the camera.
		assertFalse(new Box(new Vec3(-1, -1, 0.5f), new Vec3(1, 1, 3)).insideFrustum(frustum));
		// the view moves the world: a camera at z = 20 sees the box at z = 14..16 but not one at 0
		final Mat4x4 view = new Mat4x4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -20, 1);
		frustum.update(new Mat4x4().setPerspectiveProjection(90, 1, 1, 10), view);
		assertTrue(new Box(new Vec3(-1, -1, 14), new Vec3(1, 1, 16)).insideFrustum(frustum));
		assertFalse(new Box(Vec3.ZERO, Vec3.ONE).insideFrustum(frustum));
		// exact edges: touching a plane from outside is culled, from inside kept
		frustum.update(new Mat4x4().setOrthographicProjection(-2, 2, -2, 2, 0, 8), Mat4x4.identity());
		// This box only touches the far plane at z -8 from outside; the next one fills -8 to -7
		// inside.
		assertFalse(new Box(new Vec3(0, 0, -9), new Vec3(1, 1, -8)).insideFrustum(frustum));
		assertTrue(new Box(new Vec3(0, 0, -8), new Vec3(1, 1, -7)).insideFrustum(frustum));
		assertFalse(new Sphere(new Vec3(3, 0, -4), 1).insideFrustum(frustum));
		// Radius 1 at x 3 touches x = 2 from outside. At 2.9 the sphere overlaps by 0.1.
		assertTrue(new Sphere(new Vec3(2.9f, 0, -4), 1).insideFrustum(frustum));
	}

	@Test
	public void orientedVolumesAreAxisAlignedOnDemand() {
		// X to -Z, Z to X, then 10 along X
		final Mat4x4 turn = new Mat4x4(0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 10, 0, 0, 1);
		final IVolume<?> oriented = Volumes.concatenate(null, new Box(Vec3.ZERO, Vec3.ONE), turn);
		assertTrue(oriented instanceof OrientedVolume);
		final Box aligned = Volumes.asBox(oriented);
		// The unit box ends up at x 10 to 11 and z -1 to 0.
		assertVec(10, 0, -1, aligned.getMin());
		assertVec(11, 1, 0, aligned.getMax());
		final Mat4x4 up = new Mat4x4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 5, 0, 1);
		// The y translation adds to the existing turn.
		assertVec(10, 5, -1, Volumes.asBox(OrientedVolume.of(oriented, up)).getMin());
		assertNull(OrientedVolume.of(null, turn));
		final Sphere sphere = new Sphere(Vec3.ONE, 1);
		assertSame(sphere, OrientedVolume.of(sphere, null));
		final Sphere moved = (Sphere) new MOrientedVolume().internalSet(sphere, new Mat4x4(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1))
				.getAxisAlignedVolume();
		// A uniform scale of 2 doubles both the centre and the radius.
		assertVec(2, 2, 2, moved.getCenter());
		assertEquals(2, moved.getRadius(), EPS);
		// a line crosses a sphere in order along its direction, a tangent once
		final Vec3[] hits = new Sphere(Vec3.ZERO, 2).intersection(new Line().setDirection(new Vec3(-5, 0, 0), new Vec3(3, 0, 0)));
		// The hits come in the order of the line's direction: -2 first, then 2.
		assertVec(-2, 0, 0, hits[0]);
		assertVec(2, 0, 0, hits[1]);
		// At y 2 the line grazes the sphere once. At y 3 it misses.
		assertEquals(1, new Sphere(Vec3.ZERO, 2).intersection(new Line().setDirection(new Vec3(0, 2, 0), Vec3.AXIS_X)).length);
		assertEquals(0, new Sphere(Vec3.ZERO, 2).intersection(new Line().setDirection(new Vec3(0, 3, 0), Vec3.AXIS_X)).length);
		final Circle circle = new Sphere(Vec3.ZERO, 2).intersection(new Sphere(new Vec3(2, 0, 0), 2));
		assertVec(1, 0, 0, circle.center);
		assertVec(1, 0, 0, circle.normal);
		// The spheres meet in the plane x = 1, where the circle radius is √(2² - 1²) = √3.
		assertEquals((float) Math.sqrt(3), circle.radius, EPS);
	}

	private static List<Octree<String>> list(final Iterator<Octree<String>> iterator) {
		final List<Octree<String>> nodes = new ArrayList<>();
		// Collects every node the iterator returns, in order.
		iterator.forEachRemaining(nodes::add);
		return nodes;
	}

	@Test
	public void octreeQueriesAndIterationOrders() {
		// Only children 0 to 3 are used here. createChilds adds one level below the node.
		final Octree<String> root = Octree.create(new PlanarBounds(new Range(0, 4), new Range(0, 1), new Range(0, 4)), 2);
		root.createChilds();
		final Octree<String> c0 = root.getChild(0), c1 = root.getChild(1), c2 = root.getChild(2), c3 = root.getChild(3);
		c0.createChilds();
		final List<Octree<String>> levelOrder = Arrays.asList(root, c0, c1, c2, c3, c0.getChild(0), c0.getChild(1), c0.getChild(2), c0.getChild(3));
		// Level order lists each depth in turn. Reverse level order is its exact mirror, and
		// pre-order goes into c0 before its siblings.
		assertEquals(levelOrder, list(root.iterator(OctreeIteratorType.LEVEL_ORDER, null)));
		final List<Octree<String>> reverse = new ArrayList<>(levelOrder);
		Collections.reverse(reverse);
		assertEquals(reverse, list(root.iterator(OctreeIteratorType.LEVEL_ORDER_REVERSE, null)));
		assertEquals(Arrays.asList(root, c0, c0.getChild(0), c0.getChild(1), c0.getChild(2), c0.getChild(3), c1, c2, c3),
				list(root.iterator(OctreeIteratorType.PRE_ORDER, null)));
		// a rejected node takes its subtree with it
		assertEquals(Arrays.asList(root, c1, c2, c3), list(root.iterator(OctreeIteratorType.PRE_ORDER, node -> node != c0)));
		final List<Octree<String>> visited = new ArrayList<>();
		// The callback returns false for c0, so c0's children are skipped while its siblings are
		// still visited.
		root.traverse((node, status) -> status.recursive = visited.add(node) && node != c0);
		assertEquals(Arrays.asList(root, c0, c1, c2, c3), visited);
		final Octree<String> leaf = c0.getChild(1);
		assertSame(leaf, root.find(leaf.getId()));
		// c1's id with its low 8 bits cleared matches no node.
		assertNull(root.find(c1.getId() & ~0xFFL));
		// the cell right of the leaf lies in c1, which has no children yet
		assertSame(c1, leaf.neighbor(Vec3i.X_POS, false));
		// With true, the lookup builds c1's children. Arguments are evaluated left to right, so
		// c1.getChild(0) exists by the time it is called.
		assertSame(leaf.neighbor(Vec3i.X_POS, true), c1.getChild(0));
		// The neighbour in +z is a sibling inside c0.
		assertSame(c0.getChild(3), leaf.neighbor(Vec3i.Z_POS, false));
	}

	@Test
	public void octreeBoxLookupGivesTheSmallestNodeHoldingTheBox() {
		final Octree<String> root = Octree.create(new PlanarBounds(new Range(0, 8), new Range(0, 1), new Range(0, 8)), 3);
		// The box 1 to 7 straddles the centre line at 4, so only the root holds it.
		assertSame(root, root.visit(new Box(new Vec3(1, 0, 1), new Vec3(7, 1, 7))));
		// box 1..3 lies in the quarter 0..4, the grandparent of the cell a point at 1.5 finds
		assertSame(root.visit(new Vec3(1.5f, 0, 1.5f)).getParent().getParent(), root.visit(new Box(new Vec3(1, 0, 1), new Vec3(3, 1, 3))));
		// a box inside one cell gives that cell
		assertSame(root.visit(new Vec3(2.5f, 0, 5.5f)), root.visit(new Box(new Vec3(2.2f, 0, 5.2f), new Vec3(2.8f, 1, 5.8f))));
	}
}
