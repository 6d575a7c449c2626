package com.ixledex.gamekit.component;

import app.render.MotionLoader;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.model.asset.OnLoadListener;

/** Told when the model of a component has loaded: binds each motion to it as the motion loads. */
public final class ModelLoadListener implements OnLoadListener<Object> {
	public final AnimationComponent component;

	ModelLoadListener(final AnimationComponent component) {
		this.component = component;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onLoad(final Object model) {
		for (final AsyncAsset motion : this.component.motions) {
			motion.addOnLoadListener(new MotionLoader(this, (Model) model));
		}
	}
}
