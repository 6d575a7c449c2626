package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;

/** The animation a model plays and the graph that plays it. */
public final class AnimationContext {
	private final Model model;
	private Animation animation;
	private AnimGraph animGraph;
	/** Set when the model's list of animations changed. */
	public boolean animationsChanged;
	/** The animation was switched since the last update. */
	private boolean switched;
	
	public AnimationContext(final Model model) {
		this.model = model;
	}
	
	/** A context for model playing the same animation as other, from its start. */
	public AnimationContext(final Model model, final AnimationContext other) {
		this(model);
		setAnimation(other.animation);
	}
	
	public final Animation getAnimation() {
		return this.animation;
	}
	
	/** Plays animation from its start; null stops animating (key frames are then sampled at time 0). */
	public final void setAnimation(final Animation animation) {
		this.animation = animation;
		this.animGraph = animation == null ? null : new AnimGraph(animation);
		this.switched = true;
		this.model.onAnimationChanged();
	}
	
	public final AnimGraph getAnimGraph() {
		return this.animGraph;
	}
	
	public final boolean isAnimated() {
		return this.animation != null;
	}
	
	/**
	 * Advances the played animation by delta milliseconds; returns true when the pose may have
	 * changed. Playing stops when the animation was removed from the model.
	 */
	public final boolean update(final long delta) {
		if (this.animationsChanged) {
			this.animationsChanged = false;
			if (this.animation != null && this.model.getAnimationIndex(this.animation) < 0)
				setAnimation(null);
		}
		final boolean switched = this.switched;
		this.switched = false;
		return (this.animGraph != null && this.animGraph.update(delta)) || switched;
	}
}
