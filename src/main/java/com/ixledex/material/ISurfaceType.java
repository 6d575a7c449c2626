package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;

/** A surface type (rendering mode) that makes the shader of a standard surface. */
public interface ISurfaceType {
	/** A shader with a reference taken for the caller, or null when the type draws nothing. */
	MaterialShader createShader(AssetManager assets, ShaderGenerator generator, SurfaceStandard surface);
}
