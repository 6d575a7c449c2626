package com.ixledex.model;

import com.ixledex.animation.Animation;

/** A loaded animation with its skeleton motion and morph motions, to be bound to a model. */
public final class Motion {
	public final Animation animation;
	public final JointMotion jointMotion;
	public final MorphMotion[] morphMotions;
	
	public Motion(final Animation animation, final JointMotion jointMotion) {
		this(animation, jointMotion, new MorphMotion[0]);
	}
	
	public Motion(final Animation animation, final JointMotion jointMotion, final MorphMotion[] morphMotions) {
		this.animation = animation;
		this.jointMotion = jointMotion;
		this.morphMotions = morphMotions == null ? new MorphMotion[0] : morphMotions;
	}
	
	/**
	 * Adds the animation to the model. A skeleton motion is merged onto the model's skeleton by
	 * joint name; the morph motions are added to the model and named by the animation.
	 */
	public final void load(final Model model) {
		for (final MorphMotion morph : this.morphMotions) {
			model.addMorphMotion(morph);
			if (!this.animation.morphMotions.contains(morph.getName()))
				this.animation.morphMotions.add(morph.getName());
		}
		if (this.jointMotion != null && model.skeleton != null)
			model.skeleton.merge(model, this);
		else
			model.addAnimation(this.animation);
	}
}
