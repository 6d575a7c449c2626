/*
 * Overriding newInstance makes the inherited deep clone return a KeyFramePercent rather than a
 * plain KeyFrame.
 */
package com.ixledex.animation;

import com.ixledex.math.Percent;

/** A track of morph weights. */
public final class KeyFramePercent extends KeyFrame<Percent> {
	public KeyFramePercent() {
		super();
	}
	
	public KeyFramePercent(final int capacity) {
		super(capacity);
	}
	
	@Override
	KeyFrame<Percent> newInstance(final int capacity) {
		return new KeyFramePercent(capacity);
	}
}
