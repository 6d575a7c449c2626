package com.ixledex.renderer;

import com.ixledex.texture.TextureID;

import java.util.HashMap;
import java.util.Map;

/**
 * Textures bound by sampler uniform name. When a shader is bound, each texture goes to the unit
 * of the shader's sampler uniform of that name.
 */
public final class SamplerState {
	private final Map<String, TextureID> samplers = new HashMap<>();
	
	public final void bindSampler(final String name, final TextureID texture) {
		this.samplers.put(name, texture);
	}
	
	/** Adds all samplers of state, replacing those of the same name. */
	public final void bindSamplers(final SamplerState state) {
		this.samplers.putAll(state.samplers);
	}
	
	/** Removes the samplers that state binds. */
	public final void unbindSamplers(final SamplerState state) {
		this.samplers.keySet().removeAll(state.samplers.keySet());
	}
	
	public final void unbindSamplers() {
		this.samplers.clear();
	}
	
	public final Map<String, TextureID> samplers() {
		return this.samplers;
	}
}
