/*
 * Builds bounding volumes (axis-aligned box, sphere, vertical cylinder, capsule) around the first
 * count points of a Vec3Array. compute picks one of four shared computer instances by VolumeType
 * and delegates to computeVolume. The sphere computer and minimalEnclosingSphere use the same
 * incremental randomized scheme. Points are copied and shuffled, then walked in a ring, and each
 * point outside the current sphere or circle joins a small support set that updateSphere3D or
 * updateCircle2D trims back to the best subset. While building, radii are held squared and rooted
 * only at the end. The circle variant works in the XZ plane and feeds both the cylinder and
 * capsule computers.
 */
package com.ixledex.visibility;

import static com.ixledex.math.MathFunc.abs;
import static com.ixledex.math.MathFunc.max;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;

import java.util.Random;

public abstract class VolumeComputer {

	/**
	 * The computers hold no fields, so one instance per kind is shared by every call.
	 */
	private static final BoxComputer BOX_COMPUTER = new BoxComputer();

	private static final SphereComputer SPHERE_COMPUTER = new SphereComputer();

	private static final CylinderComputer CYLINDER_COMPUTER = new CylinderComputer();

	private static final CapsuleComputer CAPSULE_COMPUTER = new CapsuleComputer();

	// Index subsets of the support points tried when a new point is added
	// to a support set of 2, 3 or 4 points.
	static final int[][] SUPPORT_SUBSETS_2 = { { 0, 2 }, { 1, 2 },
			{ 0, 1, 2 }, { 0, 1 } };

	/**
	 * With three support points, index 3 is the new point; the 2D update skips the four-element
	 * entry because it builds circles only from two or three points.
	 */
	static final int[][] SUPPORT_SUBSETS_3 = { { 0, 3 }, { 1, 3 }, { 2, 3 },
			{ 0, 1, 3 }, { 0, 2, 3 }, { 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1 },
			{ 0, 2 }, { 1, 2 }, { 0, 1, 2 } };

	/**
	 * Index 4 is the new point; these subsets come first, and since only a strictly smaller radius
	 * replaces the best, a subset keeping the new point wins ties.
	 */
	static final int[][] SUPPORT_SUBSETS_4 = {
			// subsets containing the new point
			{ 0, 4 }, { 1, 4 }, { 2, 4 }, { 3, 4 },
			{ 0, 1, 4 }, { 0, 2, 4 }, { 0, 3, 4 }, { 1, 2, 4 }, { 1, 3, 4 },
			{ 2, 3, 4 }, { 0, 1, 2, 4 }, { 0, 1, 3, 4 }, { 0, 2, 3, 4 },
			{ 1, 2, 3, 4 },
			// subsets without the new point
			{ 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 }, { 2, 3 },
			{ 0, 1, 2 }, { 0, 1, 3 }, { 0, 2, 3 }, { 1, 2, 3 },
			{ 0, 1, 2, 3 } };

	public static IVolume<?> compute(VolumeType type, Vec3Array points) {
		return compute(type, points, points.length);
	}

	/**
	 * Returns null when points is null or holds fewer than length entries; otherwise the chosen
	 * computer reads the first length points.
	 */
	public static IVolume<?> compute(VolumeType type, Vec3Array points, int length) {
		IVolume<?> result = null;
		if ((points == null) || (points.length < length)) {
			return null;
		} else {
			VolumeComputer vc = null;
			if (type == VolumeType.BOX) {
				vc = BOX_COMPUTER;
			} else if (type == VolumeType.SPHERE) {
				vc = SPHERE_COMPUTER;
			} else if (type == VolumeType.CYLINDER) {
				vc = CYLINDER_COMPUTER;
			} else if (type == VolumeType.CAPSULE) {
				vc = CAPSULE_COMPUTER;
			}
			result = vc.computeVolume(points, length);
		}
		return result;
	}

	abstract IVolume<?> computeVolume(Vec3Array points, int count);

	/**
	 * Fisher–Yates shuffle in place: each slot from the end swaps with a random slot at or before
	 * it, so every permutation is equally likely given a uniform generator.
	 */
	final static void shuffle(Vec3[] points) {
		Random r = MathFunc.random();
		for (int i = points.length - 1; i > 0; i--) {
			final int other = r.nextInt(i + 1);
			final Vec3 p = points[i];
			points[i] = points[other];
			points[other] = p;
		}
	}

	/**
	 * Picks, among the subsets of support plus the new point, the smallest circle that covers all
	 * of them, then moves that subset to the front of points.
	 */
	private final static void updateCircle2D(Sphere c, Vec3[] points,
			int[] support, int[][] subsets) {
		// The new point sits at index support[0], so SIZE counts the old support plus it; two
		// support points give SIZE 3, and all three must end up inside.
		final int SIZE = support[0] + 1;
		float min = Float.MAX_VALUE;
		int minCircleIndex = -1;
		float minOffset = Float.MAX_VALUE;
		int minOffsetIndex = -1;
		for (int i = 0; i < subsets.length; i++) {
			int[] subset = subsets[i];
			switch (subset.length) {
			case 2:
				circleFromTwo2D(c, points[subset[0]], points[subset[1]]);
				break;
			case 3:
				circleFromThree2D(c, points[subset[0]], points[subset[1]],
						points[subset[2]]);
				break;
			default:
				continue;
			}

			// Float.MAX_VALUE marks collinear input from circleFromThree2D, so such subsets are
			// never chosen.
			if (c.getRadius() != Float.MAX_VALUE) {
				// A candidate becomes best only if it is smaller than the best so far and covers
				// every one of the SIZE points; all radii are squared, so the comparisons stay
				// consistent.
				if (c.getRadius() < min) {
					boolean valide = false;
					switch (SIZE) {
					case 3:
						valide = isInsideCircle(c, points[0])
								&& isInsideCircle(c, points[1])
								&& isInsideCircle(c, points[2]);
						break;
					case 4:
						valide = isInsideCircle(c, points[0])
								&& isInsideCircle(c, points[1])
								&& isInsideCircle(c, points[2])
								&& isInsideCircle(c, points[3]);
						break;
					}
					if (valide) {
						min = c.getRadius();
						minCircleIndex = i;
						continue;
					}
				}
				// A circle that fails is scored by how much its squared radius would have to grow
				// to cover all points from the same center; the smallest growth is kept as the
				// fallback.
				float newRadius;
				switch (SIZE) {
				case 3:
					newRadius = maxDistanceSqr2D3(c, points[0], points[1],
							points[2]);
					break;
				case 4:
					Vec3 p0 = points[0];
					Vec3 p1 = points[1];
					Vec3 p2 = points[2];
					Vec3 p3 = points[3];

					Sphere s = c;
					newRadius = max(max(distanceSqr2D(s, p0),
							distanceSqr2D(s, p1)),
							max(distanceSqr2D(s, p2), distanceSqr2D(s, p3)));
					break;
				default:
					newRadius = Float.MAX_VALUE;
				}
				float offset = newRadius - c.getRadius();
				if (offset < minOffset) {
					minOffset = offset;
					minOffsetIndex = i;
				}
			}
		}
		// Fallback used when no subset circle covers every point, for example through rounding at
		// the boundary.
		if (minCircleIndex == -1) {
			minCircleIndex = minOffsetIndex;
		}
		setSupport(points, support, subsets[minCircleIndex]);
	}

	/**
	 * Moves the chosen subset's points to the front of points and records its size; all points are
	 * read before any slot is written, so no read sees a slot already overwritten.
	 */
	private final static void setSupport(Vec3[] points, int[] support,
			int[] subset) {
		switch (subset.length) {
		case 2:
			Vec3 p0 = points[subset[0]];
			Vec3 p1 = points[subset[1]];
			points[0] = p0;
			points[1] = p1;
			break;
		case 3:
			p0 = points[subset[0]];
			p1 = points[subset[1]];
			Vec3 p2 = points[subset[2]];
			points[0] = p0;
			points[1] = p1;
			points[2] = p2;
			break;
		case 4:
			p0 = points[subset[0]];
			p1 = points[subset[1]];
			p2 = points[subset[2]];
			Vec3 p3 = points[subset[3]];
			points[0] = p0;
			points[1] = p1;
			points[2] = p2;
			points[3] = p3;
			break;
		}
		support[0] = subset.length;
	}

	private final static boolean isInsideCircle(Sphere c, Vec3 p) {
		// The radius field holds the squared radius here, so the squared distance is compared with
		// no square root and no tolerance.
		return (distanceSqr2D(c, p) <= c.getRadius()) ? true : false;
	};

	private final static float distanceSqr2D(Sphere c, Vec3 p) {
		return distanceSqrXZ(c.getCenter(), p);
	}

	/**
	 * Ignores y, so circles are taken in the XZ plane.
	 */
	private final static float distanceSqrXZ(Vec3 a, Vec3 b) {
		float x = b.x - a.x;
		float z = b.z - a.z;
		return (x * x) + (z * z);
	}

	private final static float maxDistanceSqr2D3(Sphere c, Vec3 a, Vec3 b,
			Vec3 d) {
		return max(max(distanceSqr2D(c, a), distanceSqr2D(c, b)),
				distanceSqr2D(c, d));
	}

	private final static void initCircle(Sphere c, Vec3 p) {
		// The center's y is zeroed, so all circle centers lie in the y = 0 plane.
		c.getCenter().set(p.x, 0.0f, p.z);
		c.setRadius(0.0f);
	}

	/**
	 * Circle with the segment as its diameter, radius stored squared; a.xz=(0,0) and b.xz=(4,0)
	 * give center (2,0) and stored radius 4, a true radius of 2. Taking the max of both halves
	 * keeps both ends inside despite rounding.
	 */
	private final static void circleFromTwo2D(Sphere c, Vec3 a, Vec3 b) {
		final float ax = a.x;
		final float az = a.z;
		final float bx = b.x;
		final float bz = b.z;

		final float cx = (ax + bx) * 0.5f;
		final float cz = (az + bz) * 0.5f;

		final float xa = ax - cx;
		final float za = az - cz;

		final float xb = bx - cx;
		final float zb = bz - cz;

		final float r = max((xa * xa) + (za * za), (xb * xb) + (zb * zb));

		c.getCenter().set(cx, 0.0f, cz);
		c.setRadius(r);
	}

	private final static void circleFromThree2D(Sphere c, Vec3 a, Vec3 b,
			Vec3 d) {
		final float ax = a.x;
		final float az = a.z;
		final float bx = b.x;
		final float bz = b.z;
		final float cx = d.x;
		final float cz = d.z;

		final float xa = bx - ax;
		final float za = bz - az;

		final float xb = cx - ax;
		final float zb = cz - az;

		final float ca2 = 0.5f * ((xa * xa) + (za * za));
		final float cb2 = 0.5f * ((xb * xb) + (zb * zb));

		// cd is the 2D cross product of the edges from a; near zero means the three points are
		// collinear and have no finite circumcircle.
		final float cd = (xa * zb) - (za * xb);

		if (abs(cd) > 1e-5f) {
			// Circumcenter offset from a by Cramer's rule on the two bisector equations; a=(0,0),
			// b=(2,0), d=(0,2) give ca2=cb2=2, cd=4, offset (1,1) and stored radius 2.
			final float cpx = (zb * ca2 - za * cb2) / cd;
			final float cpz = (xa * cb2 - xb * ca2) / cd;

			c.getCenter().set(ax + cpx, 0.0f, az + cpz);
			// The radius is the largest squared distance to the three points, so none falls
			// outside through rounding.
			c.setRadius(maxDistanceSqr2D3(c, a, b, d));
		} else {
			// Sentinel that makes updateCircle2D reject this subset.
			c.getCenter().setZero();
			c.setRadius(Float.MAX_VALUE);
		}
	}

	/**
	 * 3D form of updateCircle2D with the same choice rule; SIZE runs from 3 to 5, and subsets of
	 * up to four points are built as spheres.
	 */
	final static void updateSphere3D(Sphere c, Vec3[] points, int[] support,
			int[][] subsets) {
		final int SIZE = support[0] + 1;
		float min = Float.MAX_VALUE;
		int minSphereIndex = -1;
		float minOffset = Float.MAX_VALUE;
		int minOffsetIndex = -1;
		for (int i = 0; i < subsets.length; i++) {
			int[] subset = subsets[i];
			switch (subset.length) {
			case 2:
				sphereFromTwo(c, points[subset[0]], points[subset[1]]);
				break;
			case 3:
				sphereFromThree(c, points[subset[0]], points[subset[1]],
						points[subset[2]]);
				break;
			case 4:
				sphereFromFour(c, points[subset[0]], points[subset[1]],
						points[subset[2]], points[subset[3]]);
				break;
			default:
				continue;
			}

			if (c.getRadius() != Float.MAX_VALUE) {
				if (c.getRadius() < min) {
					boolean valide = false;
					switch (SIZE) {
					case 3:
						valide = isInsideSphere(c, points[0])
								&& isInsideSphere(c, points[1])
								&& isInsideSphere(c, points[2]);
						break;
					case 4:
						valide = isInsideSphere(c, points[0])
								&& isInsideSphere(c, points[1])
								&& isInsideSphere(c, points[2])
								&& isInsideSphere(c, points[3]);
						break;
					case 5:
						valide = isInsideSphere(c, points[0])
								&& isInsideSphere(c, points[1])
								&& isInsideSphere(c, points[2])
								&& isInsideSphere(c, points[3])
								&& isInsideSphere(c, points[4]);
						break;
					}
					if (valide) {
						min = c.getRadius();
						minSphereIndex = i;
						continue;
					}
				}
				float newRadius;
				switch (SIZE) {
				case 3:
					newRadius = maxDistanceSqr3(c, points[0], points[1],
							points[2]);
					break;
				case 4:
					newRadius = maxDistanceSqr4(c, points[0], points[1],
							points[2], points[3]);
					break;
				case 5:
					Vec3 p0 = points[0];
					Vec3 p1 = points[1];
					Vec3 p2 = points[2];
					Vec3 p3 = points[3];
					Vec3 p4 = points[4];

					Sphere s = c;
					newRadius = max(
							max(max(distanceSqr3D(s, p0),
									distanceSqr3D(s, p1)),
									max(distanceSqr3D(s, p2),
											distanceSqr3D(s, p3))),
							distanceSqr3D(s, p4));
					break;
				default:
					newRadius = Float.MAX_VALUE;
				}
				float offset = newRadius - c.getRadius();
				if (offset < minOffset) {
					minOffset = offset;
					minOffsetIndex = i;
				}
			}
		}
		if (minSphereIndex == -1) {
			minSphereIndex = minOffsetIndex;
		}
		setSupport(points, support, subsets[minSphereIndex]);
	}

	final static boolean isInsideSphere(Sphere c, Vec3 p) {
		return (distanceSqr3D(c, p) <= c.getRadius()) ? true : false;
	}

	private final static float distanceSqr3D(Sphere c, Vec3 p) {
		return c.getCenter().distanceSqr(p);
	}

	private final static float maxDistanceSqr3(Sphere c, Vec3 a, Vec3 b,
			Vec3 d) {
		return max(max(distanceSqr3D(c, a), distanceSqr3D(c, b)),
				distanceSqr3D(c, d));
	}

	private final static float maxDistanceSqr4(Sphere c, Vec3 a, Vec3 b,
			Vec3 d, Vec3 e) {
		return max(max(distanceSqr3D(c, a), distanceSqr3D(c, b)),
				max(distanceSqr3D(c, d), distanceSqr3D(c, e)));
	}

	final static void initSphere(Sphere c, Vec3 a) {
		c.getCenter().set(a);
		c.setRadius(0.0f);
	}

	/**
	 * Sphere with the segment as its diameter, radius stored squared, built the same way as
	 * circleFromTwo2D.
	 */
	final static void sphereFromTwo(Sphere c, Vec3 a, Vec3 b) {
		final float ax = a.x;
		final float ay = a.y;
		final float az = a.z;
		final float bx = b.x;
		final float by = b.y;
		final float bz = b.z;

		final float cx = (ax + bx) * 0.5f;
		final float cy = (ay + by) * 0.5f;
		final float cz = (az + bz) * 0.5f;

		final float xa = ax - cx;
		final float ya = ay - cy;
		final float za = az - cz;

		final float xb = bx - cx;
		final float yb = by - cy;
		final float zb = bz - cz;

		final float r = max(((xa * xa) + (ya * ya) + (za * za)),
				((xb * xb) + (yb * yb) + (zb * zb)));

		c.getCenter().set(cx, cy, cz);
		c.setRadius(r);
	}

	/**
	 * Circumsphere of a triangle: the sphere through all three points centered in their plane,
	 * found as barycentric weights of p0, p1 and p2.
	 */
	final static void sphereFromThree(Sphere c, Vec3 p0, Vec3 p1, Vec3 p2) {
		Vec3 a = MemoryAllocator.allocVec3();
		Vec3 b = MemoryAllocator.allocVec3();
		Vec3 o = MemoryAllocator.allocVec3();
		
		a.subtract(p0, p2);
		b.subtract(p1, p2);
		
		float aa = a.dot(a);
		float ab = a.dot(b);
		float bb = b.dot(b);
		// denom is the Gram determinant of the two edges and is zero for a degenerate triangle; at
		// or below 1e-3 the MAX_VALUE sentinel is used.
		float denom = (aa * bb) - (ab * ab);
		
		if (abs(denom) > 1e-3f) {
			// solve the 2x2 system scaled by the larger squared edge length
			float m00;
			float m01;
			float m10;
			float m11;
			float r0;
			float r1;
			float scale;
			// Dividing by the larger of aa and bb keeps the matrix entries at most 1 in size, and
			// scale folds in the inverse determinant. For example, p0=(2,0,0), p1=(0,2,0) and p2
			// at the origin give aa=bb=4, ab=0, denom=16, scale 1, weights 0.5, 0.5, 0 and center
			// (1,1,0).
			if (aa >= bb) {
				m00 = 1.0f;
				m10 = m01 = ab / aa;
				m11 = bb / aa;
				r0 = 0.5f;
				r1 = 0.5f * m11;
				scale = aa * aa / denom;
			} else {
				m00 = aa / bb;
				m10 = m01 = ab / bb;
				m11 = 1.0f;
				r0 = 0.5f * m00;
				r1 = 0.5f;
				scale = bb * bb / denom;
			}
			float b1 = scale * (m11 * r0 - m01 * r1);
			float b2 = scale * (m00 * r1 - m10 * r0);
			// The third weight makes the three sum to one, which keeps the center in the
			// triangle's plane.
			float b3 = 1.0f - b1 - b2;
			Vec3 center = c.getCenter();

			center.multiply(p0, b1);
			center.addScale(center, p1, b2);
			center.addScale(center, p2, b3);

			c.setRadius(maxDistanceSqr3(c, p0, p1, p2));
		} else {
			c.getCenter().setZero();
			c.setRadius(Float.MAX_VALUE);
		}
		
		// Pool objects are returned on both branches.
		MemoryAllocator.free(a);
		MemoryAllocator.free(b);
		MemoryAllocator.free(o);
	}

	/**
	 * Circumsphere of four points, with its center written as barycentric weights of p0 to p3; the
	 * squared radius goes into s.
	 */
	final static void sphereFromFour(Sphere s, Vec3 p0, Vec3 p1, Vec3 p2,
			Vec3 p3) {
		Vec3 a = MemoryAllocator.allocVec3();
		Vec3 b = MemoryAllocator.allocVec3();
		Vec3 c = MemoryAllocator.allocVec3();

		Vec3 o = MemoryAllocator.allocVec3();
		Vec3 d = MemoryAllocator.allocVec3();

		Mat4x4 m = MemoryAllocator.allocMat();

		a.subtract(p0, p3);
		b.subtract(p1, p3);
		c.subtract(p2, p3);

		// The edge vectors from p3 fill the upper-left 3x3 block of m.
		m.m[0] = a.x;
		m.m[1] = a.y;
		m.m[2] = a.z;

		m.m[4] = b.x;
		m.m[5] = b.y;
		m.m[6] = b.z;

		m.m[8] = c.x;
		m.m[9] = c.y;
		m.m[10] = c.z;

		// Half the squared edge lengths: the circumcenter x relative to p3 satisfies dot(edge, x)
		// = |edge|²/2 for each edge.
		o.set(a.dot(a), b.dot(b), c.dot(c));

		o.multiply(0.5f);

		// The 3x3 determinant is zero for coplanar points; at or below 1e-3 the sentinel is used.
		if (abs(m.determinant3x3()) > 1e-3f) {
			m.inverse3x3(m);
			m.transformTransposed(d, o);
			m.transform(d, d);
			// The components of d weight p0, p1 and p2, and b4 makes all four weights sum to one.
			float b1 = d.x;
			float b2 = d.y;
			float b3 = d.z;
			float b4 = 1.0f - b1 - b2 - b3;
			Vec3 center = s.getCenter();

			center.multiply(p0, b1);
			center.addScale(center, p1, b2);
			center.addScale(center, p2, b3);
			center.addScale(center, p3, b4);

			s.setRadius(maxDistanceSqr4(s, p0, p1, p2, p3));
		} else {
			s.getCenter().setZero();
			s.setRadius(Float.MAX_VALUE);
		}
		
		MemoryAllocator.free(a);
		MemoryAllocator.free(b);
		MemoryAllocator.free(c);
		MemoryAllocator.free(o);
		MemoryAllocator.free(d);
		MemoryAllocator.free(m);
	}

	/**
	 * Finds the smallest circle enclosing the points projected onto the XZ plane, writes its
	 * center (y = 0) into center and returns its radius.
	 */
	static float minimalEnclosingSphere(Vec3 center, Vec3Array points, int count) {
		Sphere c = Sphere.empty();
		Sphere s = Sphere.empty();
		Vec3 p = null;

		Vec3[] support = new Vec3[4];

		// A one-element array, so updateCircle2D can change the count through setSupport.
		int[] supportCount = new int[1];
		
		// The copies keep the caller's data untouched by the shuffle and by the support
		// reordering.
		Vec3[] shuffled = new Vec3[count]; // copy data
		for(int i = 0; i < count; i++) {
			shuffled[i] = new Vec3();
			points.get(i, shuffled[i]);
		}
		
		shuffle(shuffled); // apply a random permutation, first point is then
							// random.
		support[0] = shuffled[0];
		supportCount[0] = 1;
		initCircle(s, support[0]);
		c.set(s);
		// The ring walk starts at index 1 with e = 0 as its stop mark; each time the circle grows,
		// e moves to that index, so the loop ends only after a full lap adds nothing. With count
		// 1, i equals e at once and the radius stays 0.
		int i = 1 % count;
		for (int e = 0; i != e; i = (i + 1) % count) {
			p = shuffled[i];
			boolean isSupport = false;
			// Points within a squared XZ distance of 1e-5 of a support point are skipped, so
			// duplicates never enter the support set.
			for (int j = 0, enb = supportCount[0]; j < enb; j++) {
				if ((p == support[j])
						|| (distanceSqrXZ(p, support[j]) <= 1e-5f)) {
					isSupport = true;
					break;
				}
			}
			if (!isSupport && !isInsideCircle(c, p)) {
				support[supportCount[0]] = p;

				// Going from one to two support points needs no choice; with two or three, the
				// update picks the subset that best covers the old support plus p, and it may
				// shrink the count.
				switch (supportCount[0]) {
				case 1:
					supportCount[0] = 2;
					break;
				case 2:
					updateCircle2D(s, support, supportCount, SUPPORT_SUBSETS_2);
					break;
				case 3:
					updateCircle2D(s, support, supportCount, SUPPORT_SUBSETS_3);
					break;
				}

				// Rebuilds s from the support that was chosen.
				switch (supportCount[0]) {
				case 1:
					initCircle(s, support[0]);
					break;
				case 2:
					circleFromTwo2D(s, support[0], support[1]);
					break;
				case 3:
					circleFromThree2D(s, support[0], support[1], support[2]);
					break;
				}
				// Only a strictly larger circle is adopted; setting e = i makes the lap restart
				// its count from here.
				if (s.getRadius() > c.getRadius()) {
					c.set(s);
					e = i;
				}
			}
		}
		// The radius was squared throughout, so the root is taken once here.
		c.setRadius(MathFunc.sqrt(c.getRadius()));

		center.set(c.getCenter());
		return c.getRadius();
	}

	/**
	 * Grows the box's min and max corners component-wise over the first count points.
	 */
	final static class BoxComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(Vec3Array points, int count) {
			Box b = Box.notInitialized();
			Vec3 min = b.getMin();
			Vec3 max = b.getMax();
			Vec3 p = new Vec3();
			for (int i = 0; i < count; i++) {
				points.get(i, p);
				min.min(min, p);
				max.max(max, p);
			}
			return b;
		}

	}

	/**
	 * Minimal enclosing sphere by the same ring walk as minimalEnclosingSphere, but in 3D; here c
	 * is the scratch sphere and s the best sphere so far.
	 */
	final static class SphereComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(Vec3Array points, int count) {
			// compute aabb
			Vec3 p = new Vec3();
			Box b = Box.notInitialized();
			Vec3 min = b.getMin();
			Vec3 max = b.getMax();
			for (int i = 0; i < count; i++) {
				points.get(i, p);
				min.min(min, p);
				max.max(max, p);
			}

			// compute sphere
			Sphere s = Sphere.empty();

			Sphere c = Sphere.empty();

			// copy data
			Vec3[] shuffled = new Vec3[count];
			for(int i = 0; i < count; i++) {
				shuffled[i] = new Vec3();
				points.get(i, shuffled[i]);
			}
			
			
			shuffle(shuffled); // apply a random permutation, first point is
								// then
								// random.
			
			Vec3[] support = new Vec3[5];

			// A one-element array, so updateSphere3D can change the count; support holds up to
			// four points plus the new one.
			int[] supportCount = new int[1];
			
			support[0] = shuffled[0];
			supportCount[0] = 1;
			initSphere(c, support[0]);
			s.set(c);
			int i = 1 % count;
			// Same lap rule as minimalEnclosingSphere: the loop ends after a full pass without
			// growth.
			for (int e = 0; i != e; i = (i + 1) % count) {
				p = shuffled[i];
				boolean isSupport = false;
				// A squared 3D distance tolerance of 1e-5 drops near-duplicates of support points.
				for (int j = 0, enb = supportCount[0]; j < enb; j++) {
					if ((p == support[j])
							|| (p.distanceSqr(support[j]) <= 1e-5f)) {
						isSupport = true;
						break;
					}
				}
				if (!isSupport && !isInsideSphere(s, p)) {
					support[supportCount[0]] = p;

					switch (supportCount[0]) {
					case 1:
						supportCount[0] = 2;
						break;
					case 2:
						updateSphere3D(c, support, supportCount,
								SUPPORT_SUBSETS_2);
						break;
					case 3:
						updateSphere3D(c, support, supportCount,
								SUPPORT_SUBSETS_3);
						break;
					case 4:
						updateSphere3D(c, support, supportCount,
								SUPPORT_SUBSETS_4);
						break;
					}

					switch (supportCount[0]) {
					case 1:
						initSphere(c, support[0]);
						break;
					case 2:
						sphereFromTwo(c, support[0], support[1]);
						break;
					case 3:
						sphereFromThree(c, support[0], support[1], support[2]);
						break;
					case 4:
						sphereFromFour(c, support[0], support[1], support[2],
								support[3]);
						break;
					}
					if (c.getRadius() > s.getRadius()) {
						s.set(c);
						e = i;
					}
				}
			}
			// The root is taken once, since the radius was squared while building.
			s.setRadius(MathFunc.sqrt(s.getRadius()));

			return s;
		}

	}

	/**
	 * Vertical cylinder: its y extent comes from the points and its XZ circle from
	 * minimalEnclosingSphere.
	 */
	final static class CylinderComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(Vec3Array points, int count) {
			// compute y
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			Vec3 p = new Vec3();
			for (int i = 0; i < count; i++) {
				points.get(i, p);
				min = MathFunc.min(min, p.y);
				max = MathFunc.max(max, p.y);
			}

			// compute circle
			Vec3 center = new Vec3();
			float radius = minimalEnclosingSphere(center, points, count);
			// The center is moved to the lowest y; points with y from 2 to 5 give center y 2 and
			// height 3.
			center.y = min;

			return new Cylinder(center, radius, max - min);
		}

	}

	/**
	 * Vertical capsule: the XZ circle gives the radius and axis, then each point pushes the upper
	 * and lower end-sphere centers along the axis until it is covered.
	 */
	final static class CapsuleComputer extends VolumeComputer {

		@Override
		final IVolume<?> computeVolume(Vec3Array points, int count) {
			Vec3 p = new Vec3();
			// compute aabb
			Box b = Box.notInitialized();
			Vec3 min = b.getMin();
			Vec3 max = b.getMax();
			for (int i = 0; i < count; i++) {
				points.get(i, p);
				min.min(min, p);
				max.max(max, p);
			}

			// compute sphere
			Vec3 center = new Vec3();
			Vec3 point = new Vec3();
			float radius = minimalEnclosingSphere(center, points, count);

			// top starts at -MAX and bottom at +MAX, so the first point sets both.
			Vec3 bottom = center.clone();
			bottom.y = Float.MAX_VALUE;
			Vec3 top = center.clone();
			top.y = -Float.MAX_VALUE;

			Vec3 tmp = new Vec3();
			for (int i = 0; i < count; i++) {
				points.get(i, point);
				float py = point.y;

				if (py > top.y) {
					// An end center below py - radius cannot reach the point vertically, so it is
					// first raised to that height.
					if (py - radius > top.y) {
						top.y = py - radius;
					}
					tmp.subtract(point, top);
					// If the point is still outside the end sphere because of its XZ offset, top.y
					// rises by the part of tmp's y that magnitude(radius) removes, moving the end
					// toward the point.
					if (tmp.magnitude() > radius) {
						float tmpy = tmp.y;
						tmp.magnitude(radius);
						top.y += tmpy - tmp.y;
					}
				}
				// Mirror of the top case: bottom is lowered toward points below it.
				if (py < bottom.y) {
					if (py + radius < bottom.y) {
						bottom.y = py + radius;
					}
					tmp.subtract(point, bottom);
					if (tmp.magnitude() > radius) {
						float tmpy = tmp.y;
						tmp.magnitude(radius);
						bottom.y += tmpy - tmp.y;
					}
				}
			}

			// Ends that crossed give zero height; center.y is placed one radius below the lower
			// end, so bottom 1, top 4 and radius 2 give height 3 and center y -1.
			float height = MathFunc.max(top.y - bottom.y, 0.0f);
			center.y = MathFunc.min(bottom.y, top.y) - radius;
			return new Capsule(center, radius, height);
		}

	}

}
