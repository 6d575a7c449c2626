package com.ixledex.math;

import com.ixledex.util.IData;

/**
 * Mutable float holder for weights, opacities and times. The value is not clamped, so it may
 * leave [0, 1].
 */
public final class Percent implements IData<Percent> {
	private float value;
	
	public Percent() {
	}
	
	public Percent(final float value) {
		this.value = value;
	}
	
	/**
	 * Value comparison, so equal key frame values can be merged.
	 */
	@Override
	public final boolean equals(final Object o) {
		return this == o || (o instanceof Percent && ((Percent)o).value == this.value);
	}
	
	@Override
	public final int hashCode() {
		return Float.hashCode(this.value + 0.0f);
	}
	
	public final float get() {
		return this.value;
	}
	
	public final Percent set(final float value) {
		this.value = value;
		return this;
	}
	
	@Override
	public final Percent set(final Percent p) {
		this.value = p.value;
		return this;
	}
	
	@Override
	public final Percent clone() {
		return new Percent(this.value);
	}
	
	@Override
	public final Percent interpolate(final Percent from, final Percent to, final float alpha) {
		this.value = Interpolator.interpolate(from.value, to.value, alpha);
		return this;
	}
}
