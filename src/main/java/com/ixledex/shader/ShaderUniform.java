package com.ixledex.shader;

public class ShaderUniform<T> {
	/** The uniforms the engine sets itself; the name is the GLSL name. */
	public enum BuiltIn {
		diffuseMap, diffuse2Map, normalMap, heightMap, opacityMap, reflectMap, reflectCubemap, refractMap, refractCubemap,
		specularMap, emissionMap, lightmapMap,
		materialAlpha, materialAmbiant, materialDiffuse, materialEmission, materialSpecular, uniformColor, globalAmbient,
		lightingTwoSided,
		modelMatrix, modelviewMatrix, modelviewProjMatrix, projMatrix, normalMatrix, projPlanes, tbnOrientation, skinMatrices,
		t, time, targetWeight0, targetWeight1, targetWeight2, targetWeight3;
		
		/** Light slots of a generated shader (lightMaterial0..3). */
		public static final int MAX_NUM_LIGHTS = 4;
		public static final int MAX_NUM_CLIP_PLANES = 6;
	}
}
