package com.ixledex.shader;

/** Features a loaded shader may use, see {@link Shader#isActive(ShaderCaps)}. */
public enum ShaderCaps {
	/** GPU skinning (skin attributes and matrices). */
	Skin,
	/** Morph targets. */
	Target,
	/** An opacity map. */
	OpacityMap
}
