/*
 * Load callback for motions. Each loaded motion is applied to the stored model, and then the
 * parent component's animation listeners, if it has any, are sent a progress event for its
 * motions.
 */
package app.render;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.ModelLoadListener;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

public final class MotionLoader implements OnLoadListener
{
    private ModelLoadListener	parent;

    private final Model	model;

    public MotionLoader(ModelLoadListener parent, Model model)
    {
        this.parent	= parent;

        this.model	= model;
    }

    @Override
    public final void onLoad(Object object)
    {
        Motion motion = (Motion)object;

        motion.load(model);

        // listenersOf may return null, and then no progress event is fired.
        if (AnimationComponent.listenersOf(parent.component) != null)
        {
            AnimationComponent.listenersOf(parent.component).fireProgressLoad(parent.component.motions);
        }
    }
}
