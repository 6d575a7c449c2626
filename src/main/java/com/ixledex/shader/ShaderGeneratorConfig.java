package com.ixledex.shader;

import com.ixledex.light.LightAttenuationFunction;

/**
 * What ShaderGenerator puts in a material's graph. The defaults draw every map, per-pixel lights
 * with the GL attenuation rule, and no lights or clip planes until maxNumLights and
 * maxNumClipPlanes are raised (at most MAX_NUM_LIGHTS and MAX_NUM_CLIP_PLANES).
 */
public final class ShaderGeneratorConfig {
	public enum LightingAlgo {
		None, PerVertex, PerPixel, ToonShading
	}
	
	/** The colour of unlit materials. */
	public enum NoLightingColorSource {
		Black, White, MaterialAmbiant, MaterialDiffuse, MaterialSpecular, MaterialEmission
	}
	
	/** Fewer features for slow hardware: no parallax, specular, ambient and attenuation terms. */
	public boolean fast;
	public int maxNumLights;
	public int maxNumClipPlanes;
	public LightingAlgo lightingAlgo = LightingAlgo.PerPixel;
	public LightAttenuationFunction lightAttenuationFunction = LightAttenuationFunction.exponential;
	public NoLightingColorSource noLightingColorSource = NoLightingColorSource.MaterialDiffuse;
	public boolean parallaxMapping = true;
	public boolean normalMapping = true;
	/** Normal maps hold object-space normals instead of tangent-space ones. */
	public boolean objectSpaceNormapMap;
	public boolean specularMapping = true;
	public boolean diffuseMapping = true;
	public boolean diffuse2Mapping = true;
	public boolean opacityMapping = true;
	public boolean emissionMapping = true;
	public boolean lightmap = true;
	public boolean reflection = true;
	public boolean refraction = true;
	/** Alpha test from vertex colour, opacity or diffuse map even for shaders without material. */
	public boolean alphaTestNoMaterial = true;
}
