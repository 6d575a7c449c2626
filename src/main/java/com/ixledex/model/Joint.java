package com.ixledex.model;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.math.Transform;

/** A skeleton joint: its name, the index of its parent joint (-1 for a root) and its parent-relative keys. */
public final class Joint implements Cloneable {
	public String name;
	public int parentIndex = -1;
	public KeyFrame<Transform> keys = new KeyFrameTransform(1);
	
	public Joint(final String name) {
		this.name = name;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final int getParent() {
		return this.parentIndex;
	}
	
	public final void setParent(final int parentIndex) {
		this.parentIndex = parentIndex;
	}
	
	/** Moves a root joint (and so its whole hierarchy) by t; child keys are relative and stay. */
	public final void applyTransform(final Transform t) {
		if (this.parentIndex >= 0)
			return;
		for (final KeyData<Transform> key : this.keys)
			key.value.multiply(t, key.value);
	}
	
	/** Copy with cloned keys. */
	@Override
	public final Joint clone() {
		final Joint j = new Joint(this.name);
		j.parentIndex = this.parentIndex;
		j.keys = this.keys.clone();
		return j;
	}
	
	@Override
	public final String toString() {
		return this.name;
	}
}
