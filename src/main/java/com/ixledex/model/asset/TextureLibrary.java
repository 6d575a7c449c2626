package com.ixledex.model.asset;

import com.ixledex.texture.TextureParam;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The texture parameters per texture name. TextureList takes the parameters of a texture read with
 * none from here, and records those of every first read here; textures are read on worker threads.
 */
public final class TextureLibrary {
	private final ConcurrentHashMap<String, TextureParam> params = new ConcurrentHashMap<String, TextureParam>();

	/**
	 * The parameters of the name, null when it has none.
	 */
	public final TextureParam get(final String name) {
		return this.params.get(name);
	}

	public final boolean contains(final String name) {
		return this.params.containsKey(name);
	}

	/**
	 * Replaces any parameters the name had.
	 */
	public final void add(final String name, final TextureParam param) {
		this.params.put(name, param);
	}
}
