package com.ixledex.drawing;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * An elliptic arc in the plane z = center.z, radius a along x and b along y, counter-clockwise from angle start to
 * end (radians; end below start wraps by a turn). A sweep of a full turn or more is a closed curve.
 */
public class Ellipse extends LineStrip {
	/** Segments of a full turn; a partial sweep gets its share, at least one. */
	static final int SEGMENTS = 64;
	static final float TWO_PI = (float)(Math.PI * 2.0);
	
	public Ellipse(final Vec3 center, final float a, final float b, final float start, final float end) {
		super(outline(center, a, b, start, end), isFullTurn(start, end));
	}
	
	private static boolean isFullTurn(final float start, final float end) {
		return end - start >= TWO_PI - 1e-5f;
	}
	
	private static Vec3Array outline(final Vec3 center, final float a, final float b, final float start, final float end) {
		final boolean full = isFullTurn(start, end);
		final float sweep = full ? TWO_PI : end >= start ? end - start : end - start + TWO_PI;
		final int segments = full ? SEGMENTS : MathFunc.max(1, (int)Math.ceil(SEGMENTS * sweep / TWO_PI - 1e-4f));
		final Vec3Array points = new Vec3Array(full ? segments : segments + 1);
		for(int i = 0; i < points.length; i++) {
			final float angle = start + sweep * i / segments;
			points.set(i, new Vec3(center.x + a * MathFunc.cos(angle), center.y + b * MathFunc.sin(angle), center.z));
		}
		return points;
	}
}
