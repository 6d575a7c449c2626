/*
 * Load callback that takes the loaded object as a model instance, looks up the animation named by
 * the stored motion in its internal model, and sets it as that model's current animation.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

final class AnimationAssigner implements OnLoadListener
{
    private final Motion	motion;

    AnimationAssigner(Motion motion)
    {
        this.motion	= motion;
    }

    @Override
    public final void onLoad(Object object)
    {
        Model			model;

        // The loaded object must be a ModelInstance, or the cast throws ClassCastException.
        Animation		animation	= (model = ((ModelInstance)object).getInternalModelIfLoaded()).getAnimation(motion.animation.name);

        model.getAnimationContext().setAnimation(animation);
    }
}
