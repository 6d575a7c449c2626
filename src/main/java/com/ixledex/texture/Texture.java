package com.ixledex.texture;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named handle to a texture, shared by everything that draws it. It holds the uploaded TextureID
 * once there is one (null before), and counts the references its users take with use and give back
 * with release, so that unused textures can be unloaded.
 */
public class Texture {
	public final String name;
	private volatile TextureID id;
	private final AtomicInteger refCount = new AtomicInteger();

	public Texture(final String name) {
		this.name = name;
	}

	/**
	 * A handle to an id made elsewhere, named after it.
	 */
	public Texture(final TextureID id) {
		this.name = id.getName();
		this.id = id;
	}

	public final TextureID get() {
		return this.id;
	}

	public final void set(final TextureID id) {
		this.id = id;
	}

	/**
	 * True once the handle holds an uploaded id (not 0).
	 */
	public final boolean isLoaded() {
		final TextureID tid = this.id;
		return tid != null && tid.id != 0;
	}

	public final void use() {
		this.refCount.incrementAndGet();
	}

	/**
	 * Gives back one reference; the count never goes below 0.
	 */
	public final void release() {
		this.refCount.getAndUpdate(n -> n > 0 ? n - 1 : 0);
	}

	public final int getRefCount() {
		return this.refCount.get();
	}
}
