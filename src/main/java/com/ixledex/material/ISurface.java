package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;

/** How a material draws in one surface type: its maps and its generated shader. */
public interface ISurface {
	MapList getMapList();
	
	MaterialShader getShader();
	
	/** Holds a reference on the new shader and gives back the one on the old. */
	void setShader(MaterialShader shader);
	
	/**
	 * The program to draw geometry with numLights lights and numClipPlanes clip planes (-1 for
	 * the shader's maximum), or null without a shader.
	 */
	Shader getSurfaceShader(GeometryData geometry, int numLights, int numClipPlanes);
}
