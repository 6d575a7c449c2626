package com.ixledex.model.asset;

import com.ixledex.model.Model;
import com.ixledex.threading.Task;

/**
 * A model that is already in memory, handed where an asynchronous model is taken; it counts as
 * loaded from the start.
 */
public final class AsyncModel extends AsyncAsset {
	public AsyncModel(final Model model) {
		super(model.name, new Task<Model>() {
			@Override
			public Model process() {
				return model;
			}
		});
		load(null);
	}

	/**
	 * The model was complete before it was wrapped, so nothing is left to finish.
	 */
	@Override
	protected final void notifyLoad(final Object asset) {
	}
}
