package com.ixledex.model;

import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;

/**
 * A placed use of a model asset with its own render options. Once the asset has loaded, the
 * instance holds the model (or its own copy) and tells its listeners with itself.
 */
public final class ModelInstance implements ICullable {
	private final String id;
	public final RenderOptions renderOptions = new RenderOptions();
	private final OnLoad<Object> onLoad = new OnLoad<>();
	private volatile Model model;
	
	public ModelInstance(final String id) {
		this.id = id;
	}
	
	/**
	 * Uses the model of asset once it is loaded; with copy, the instance gets its own meshes,
	 * skeleton pose and animation state (materials stay shared).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final void instanciate(final AsyncModel asset, final boolean copy) {
		asset.addOnLoadListener((OnLoadListener) (final Object loaded) -> {
			final Model source = (Model) loaded;
			final Model m = copy ? source.duplicate(true, true, true, false) : source;
			synchronized (this.onLoad) {
				this.model = m;
				this.onLoad.fireProgressLoad(this);
			}
		});
	}
	
	/** The model, or null while it is not loaded. */
	public final Model getInternalModelIfLoaded() {
		return this.model;
	}
	
	/** The listener is told with this instance once loaded, at once if that already happened. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final void onLoad(final OnLoadListener listener) {
		final boolean loaded;
		synchronized (this.onLoad) {
			this.onLoad.addOnLoadListener(listener);
			loaded = this.model != null;
		}
		if (loaded)
			listener.onLoad(this);
	}
	
	/** Advances the animation by delta milliseconds; false while not loaded. */
	public final boolean update(final long delta) {
		final Model m = this.model;
		return m != null && m.update(delta);
	}
	
	@Override
	public final IVolume<?> getVolume(final int volumeOptions) {
		final Model m = this.model;
		return m == null ? null : m.getVolume(volumeOptions);
	}
	
	@Override
	public final boolean isVisible() {
		final Model m = this.model;
		return m != null && m.isVisible();
	}
	
	@Override
	public final boolean isCulled() {
		final Model m = this.model;
		return m == null || m.isCulled();
	}
	
	@Override
	public final void setCulled(final boolean culled) {
		final Model m = this.model;
		if (m != null)
			m.setCulled(culled);
	}
}
