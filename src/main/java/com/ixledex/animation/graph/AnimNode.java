package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;

/**
 * A timeline playing one animation: it turns elapsed milliseconds into the key time that tracks
 * are sampled at. Past the end it waits loopDuration on the last pose, then continues from the loop
 * time; when loop equals end (or the period is empty) it holds the last pose.
 */
public final class AnimNode extends GraphNode {
	private final Animation track;
	private float playTime;
	private float time;
	
	public AnimNode(final Animation track) {
		this.track = track;
		reset();
	}
	
	/** A timeline is a source: it reads no other node. */
	@Override
	public final int getNumInputs() {
		return 0;
	}
	
	@Override
	public final GraphNode getInput(final int index) {
		throw new IndexOutOfBoundsException(index);
	}
	
	public final Animation getTrack() {
		return this.track;
	}
	
	/** The key time the tracks are sampled at. */
	public final float getTime() {
		return this.time;
	}
	
	public final void reset() {
		this.playTime = 0.0f;
		this.time = this.track == null ? 0.0f : this.track.start;
	}
	
	/** Advances by millis at the track's speed; returns true when the key time changed. */
	public final boolean advance(final long millis) {
		if (this.track == null)
			return false;
		final float old = this.time;
		this.playTime += millis * this.track.speed / 1000.0f;
		final Animation a = this.track;
		final float t = a.start + this.playTime;
		final float period = a.end + a.loopDuration - a.loop;
		if (t <= a.end)
			this.time = t;
		else if (t <= a.end + a.loopDuration || period <= 0.0f)
			this.time = a.end;
		else
			this.time = Math.min(a.loop + (t - a.end - a.loopDuration) % period, a.end);
		return this.time != old;
	}
}
