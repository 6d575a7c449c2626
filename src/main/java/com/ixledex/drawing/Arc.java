/*
 * A circular arc: an Ellipse with the same radius along x and y, swept from start to end.
 */
package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/** A circular {@link Ellipse} arc. */
public final class Arc extends Ellipse {
	public Arc(final Vec3 center, final float radius, final float start, final float end) {
		super(center, radius, radius, start, end);
	}
}
