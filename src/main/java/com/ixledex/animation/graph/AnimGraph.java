package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;

import java.util.Map;

/**
 * Drives a model's key frames, skeleton pose and morph weights. This graph has one timeline node
 * that is the root of all three parts; an empty graph (no timeline) poses nothing.
 */
public final class AnimGraph {
	private AnimNode timeline;
	
	public AnimGraph() {
	}
	
	public AnimGraph(final Animation animation) {
		this.timeline = new AnimNode(animation);
	}
	
	/** The node whose time samples mesh and model key frames. */
	public final AnimNode getKeyFrameNode() {
		return this.timeline;
	}
	
	public final GraphNode getSkeletonGraph() {
		return this.timeline;
	}
	
	public final GraphNode getMorphGraph() {
		return this.timeline;
	}
	
	public final void resetTimelines() {
		if (this.timeline != null)
			this.timeline.reset();
	}
	
	/** Advances the timeline by millis; returns true when the sampled time changed. */
	public final boolean update(final long millis) {
		return this.timeline != null && this.timeline.advance(millis);
	}
	
	/**
	 * Fills the parent-relative joint transforms of the model's skeleton for the current time from
	 * the motion of the played animation. Returns false when nothing was posed.
	 */
	public final boolean getPose(final Model model, final Transform[] relative) {
		if (this.timeline == null || model.skeleton == null)
			return false;
		final JointMotion motion = model.skeleton.getMotion(this.timeline.getTrack());
		if (motion.getNumJoints() != relative.length)
			return false;
		motion.getRelativeKeys(relative, this.timeline.getTime());
		return true;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	/** Sets the weight of each named target that a morph motion of the played animation animates. */
	public final void getTargets(final Model model, final Map<String, Percent> percents) {
		final Animation track = this.timeline == null ? null : this.timeline.getTrack();
		if (track == null)
			return;
		final float time = this.timeline.getTime();
		for (final String name : track.morphMotions) {
			final MorphMotion motion = model.getMorphMotion(name);
			if (motion == null)
				continue;
			for (final Map.Entry<String, KeyFrame> entry : motion.targetKeys.entrySet()) {
				final Percent percent = percents.get(entry.getKey());
				final Percent value = ((KeyFrame<Percent>) entry.getValue()).getValue(time);
				if (percent != null && value != null)
					percent.set(value);
			}
		}
	}
}
