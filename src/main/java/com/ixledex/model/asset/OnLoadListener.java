package com.ixledex.model.asset;

/**
 * Told when an asset has loaded, or when a loaded asset has changed (a texture got its GL id).
 */
public interface OnLoadListener<T> {
	void onLoad(T asset);
}
