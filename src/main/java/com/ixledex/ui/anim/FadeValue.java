package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/** A value that stays at its start for delayMs, then moves linearly over durationMs: 1 to 0 when fading out, 0 to 1 otherwise. */
public final class FadeValue {
	private final long delayMs;
	private final long durationMs;
	private final boolean fadeOut;
	private long time;

	public FadeValue(final long delayMs, final long durationMs, final boolean fadeOut) {
		this.delayMs = delayMs;
		this.durationMs = durationMs;
		this.fadeOut = fadeOut;
	}

	public void update(final long timePassedMs) {
		this.time += timePassedMs;
	}

	public float get() {
		final long t = this.time - this.delayMs;
		final float f = this.durationMs <= 0 ? (t >= 0 ? 1 : 0) : MathFunc.clamp((float) t / this.durationMs, 0, 1);
		return this.fadeOut ? 1 - f : f;
	}
}
