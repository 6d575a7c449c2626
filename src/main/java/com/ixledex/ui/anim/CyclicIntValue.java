package com.ixledex.ui.anim;

/** An int that goes from min up to max in periodMs, back down to min in periodMs, and so on. */
public final class CyclicIntValue {
	private final int min;
	private final int max;
	private final long periodMs;
	private long time;

	public CyclicIntValue(final int min, final int max, final long periodMs) {
		this.min = min;
		this.max = max;
		this.periodMs = periodMs;
	}

	public void update(final long timePassedMs) {
		this.time = this.periodMs <= 0 ? 0 : (this.time + timePassedMs) % (2 * this.periodMs);
	}

	public int get() {
		if (this.periodMs <= 0) {
			return this.max;
		}
		final long t = this.time <= this.periodMs ? this.time : 2 * this.periodMs - this.time;
		return this.min + Math.round((float) (this.max - this.min) * t / this.periodMs);
	}
}
