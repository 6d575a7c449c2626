package com.ixledex.model.reader;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.util.Array;

import java.util.ArrayList;

/**
 * Splits a polygon of a model file into triangles by ear clipping, so concave polygons keep their
 * shape. The triangles keep the winding of the polygon and are in the default smooth group.
 */
public final class Triangulation {
	private Triangulation() {
	}

	public static FaceIndexed[] triangulate(final VertexIndexed[] polygon, final Vec3Array positions) {
		final Vec3[] points = new Vec3[polygon.length];
		for(int i = 0; i < polygon.length; i++) {
			points[i] = positions.get(polygon[i].positionID, new Vec3());
		}
		return triangulate(polygon, points);
	}

	public static FaceIndexed[] triangulate(final VertexIndexed[] polygon, final Array<Vec3> positions) {
		final Vec3[] points = new Vec3[polygon.length];
		for(int i = 0; i < polygon.length; i++) {
			points[i] = positions.get(polygon[i].positionID);
		}
		return triangulate(polygon, points);
	}

	/**
	 * The polygon is projected on the axis plane its normal (Newell's) is closest to, turned so it
	 * runs counter-clockwise. Fewer than 3 vertices give no triangle. What no ear can be cut from
	 * (a flat or self-crossing rest) is split as a fan.
	 */
	private static FaceIndexed[] triangulate(final VertexIndexed[] polygon, final Vec3[] points) {
		final int n = polygon.length;
		if(n < 3) {
			return new FaceIndexed[0];
		}
		final Vec3 normal = new Vec3();
		for(int i = 0; i < n; i++) {
			final Vec3 a = points[i];
			final Vec3 b = points[(i + 1) % n];
			normal.add((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y));
		}
		final int drop = (Math.abs(normal.x) >= Math.abs(normal.y) && Math.abs(normal.x) >= Math.abs(normal.z)) ? 0
				: (Math.abs(normal.y) >= Math.abs(normal.z)) ? 1 : 2;
		final boolean flip = normal.get(drop) < 0;
		final float[] u = new float[n];
		final float[] v = new float[n];
		for(int i = 0; i < n; i++) {
			u[i] = points[i].get(flip ? (drop + 2) % 3 : (drop + 1) % 3);
			v[i] = points[i].get(flip ? (drop + 1) % 3 : (drop + 2) % 3);
		}
		final ArrayList<Integer> rest = new ArrayList<Integer>(n);
		for(int i = 0; i < n; i++) {
			rest.add(i);
		}
		final ArrayList<FaceIndexed> faces = new ArrayList<FaceIndexed>(n - 2);
		boolean clipped = true;
		while(rest.size() > 3 && clipped) {
			clipped = false;
			final int m = rest.size();
			for(int k = 1; k <= m && !clipped; k++) {
				final int a = rest.get(k - 1), b = rest.get(k % m), c = rest.get((k + 1) % m);
				if(isEar(a, b, c, rest, u, v)) {
					faces.add(face(polygon, a, b, c));
					rest.remove(k % m);
					clipped = true;
				}
			}
		}
		for(int k = 1; k + 1 < rest.size(); k++) {
			faces.add(face(polygon, rest.get(0), rest.get(k), rest.get(k + 1)));
		}
		return faces.toArray(new FaceIndexed[faces.size()]);
	}

	private static float cross(final int a, final int b, final int p, final float[] u, final float[] v) {
		return (u[b] - u[a]) * (v[p] - v[a]) - (v[b] - v[a]) * (u[p] - u[a]);
	}

	/**
	 * A convex corner whose triangle holds no other vertex, borders included; a vertex at the
	 * place of a corner does not count.
	 */
	private static boolean isEar(final int a, final int b, final int c, final ArrayList<Integer> rest, final float[] u, final float[] v) {
		if(cross(a, b, c, u, v) <= 0) {
			return false;
		}
		for(final int p: rest) {
			if(p == a || p == b || p == c || (u[p] == u[a] && v[p] == v[a]) || (u[p] == u[b] && v[p] == v[b]) || (u[p] == u[c] && v[p] == v[c])) {
				continue;
			}
			if(cross(a, b, p, u, v) >= 0 && cross(b, c, p, u, v) >= 0 && cross(c, a, p, u, v) >= 0) {
				return false;
			}
		}
		return true;
	}

	private static FaceIndexed face(final VertexIndexed[] polygon, final int a, final int b, final int c) {
		final FaceIndexed face = new FaceIndexed(true);
		face.setVertex(0, polygon[a]);
		face.setVertex(1, polygon[b]);
		face.setVertex(2, polygon[c]);
		return face;
	}
}
