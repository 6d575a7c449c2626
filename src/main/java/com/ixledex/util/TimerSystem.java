package com.ixledex.util;

/**
 * Frame clock. The owner of the frame loop calls update() once per frame; all readers in that frame
 * then see the same getTimePassedMillis().
 */
public final class TimerSystem {
	private final long startNanos;
	private volatile long frameNanos;
	private volatile long passedMillis;
	
	public TimerSystem() {
		this.startNanos = System.nanoTime();
		this.frameNanos = this.startNanos;
	}
	
	/**
	 * Starts a new frame: the time passed becomes the time since the previous update, or since
	 * construction for the first one.
	 */
	public final void update() {
		final long now = System.nanoTime();
		this.passedMillis = (now - this.frameNanos) / 1_000_000L;
		// Only whole milliseconds are consumed, so the remainder counts toward the next frame.
		this.frameNanos += this.passedMillis * 1_000_000L;
	}
	
	/**
	 * Milliseconds between the last two frames (0 before the first update).
	 */
	public final long getTimePassedMillis() {
		return this.passedMillis;
	}
	
	public final long getTimeSinceStartMillis() {
		return (System.nanoTime() - this.startNanos) / 1_000_000L;
	}
}
