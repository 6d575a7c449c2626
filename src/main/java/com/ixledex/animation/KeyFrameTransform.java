package com.ixledex.animation;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;

import java.util.TreeSet;

/**
 * A track of transforms. In the multiply helpers, local false puts the operand in the parent space
 * (operand * key) and local true in the key's own space (key * operand).
 */
public final class KeyFrameTransform extends KeyFrame<Transform> {
	public KeyFrameTransform() {
		super();
	}
	
	public KeyFrameTransform(final int capacity) {
		super(capacity);
	}
	
	@Override
	KeyFrame<Transform> newInstance(final int capacity) {
		return new KeyFrameTransform(capacity);
	}
	
	/** Multiplies every key in place by t. */
	public static final void multiply(final KeyFrame<Transform> frames, final Transform t, final boolean local) {
		for (final KeyData<Transform> key : frames) {
			if (local)
				key.value.multiply(key.value, t);
			else
				key.value.multiply(t, key.value);
		}
	}
	
	/** Multiplies every key in place by a matrix. */
	public static final void multiply(final KeyFrame<Transform> frames, final Mat4x4 matrix, final boolean local) {
		for (final KeyData<Transform> key : frames) {
			if (local)
				key.value.multiply(key.value, matrix);
			else
				key.value.multiply(matrix, key.value);
		}
	}
	
	/** Returns parent * child sampled at the union of both key times; a null track counts as identity. */
	public static final KeyFrame<Transform> multiply(final KeyFrame<Transform> parent, final KeyFrame<Transform> child) {
		if (parent == null || parent.isEmpty())
			return child;
		if (child == null || child.isEmpty())
			return parent;
		final KeyFrameTransform out = new KeyFrameTransform();
		multiply(parent, child, out);
		return out;
	}
	
	/** Stores parent * child, sampled at the union of both key times, into out (which may be either input). */
	public static final void multiply(final KeyFrame<Transform> parent, final KeyFrame<Transform> child, final KeyFrame<Transform> out) {
		final TreeSet<Float> times = new TreeSet<>();
		parent.listKeyTimes(times);
		child.listKeyTimes(times);
		final Transform[] values = new Transform[times.size()];
		int i = 0;
		for (final float time : times)
			values[i++] = new Transform().multiply(parent.getValue(time), child.getValue(time));
		out.clear();
		i = 0;
		for (final float time : times)
			out.insert(time, values[i++]);
	}
}
