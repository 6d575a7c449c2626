package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/** A closed circle, {@link Ellipse#SEGMENTS} vertices. */
public final class Circle extends Ellipse {
	public Circle(final Vec3 center, final float radius) {
		super(center, radius, radius, 0f, TWO_PI);
	}
}
