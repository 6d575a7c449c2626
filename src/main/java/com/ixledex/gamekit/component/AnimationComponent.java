package com.ixledex.gamekit.component;

import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;

/**
 * The motions of a game object's model: once the model asset has loaded, each motion asset is
 * bound to the model when it loads (app.render.MotionLoader), and the listeners are then told with
 * the motions.
 */
public class AnimationComponent {
	/** Assets loading a com.ixledex.model.Motion each. */
	public final AsyncAsset[] motions;
	/** Made with the first listener. */
	private OnLoad<AsyncAsset[]> onLoad;

	/** model: an asset loading a com.ixledex.model.Model. */
	public AnimationComponent(final AsyncAsset model, final AsyncAsset... motions) {
		this.motions = motions;
		model.addOnLoadListener(new ModelLoadListener(this));
	}

	public final synchronized void addOnLoadListener(final OnLoadListener<AsyncAsset[]> listener) {
		if (this.onLoad == null) {
			this.onLoad = new OnLoad<>();
		}
		this.onLoad.addOnLoadListener(listener);
	}

	/** The listeners of the component, null before the first. */
	public static OnLoad<AsyncAsset[]> listenersOf(final AnimationComponent component) {
		return component.onLoad;
	}
}
