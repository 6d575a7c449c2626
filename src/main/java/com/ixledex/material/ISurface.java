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
	default Shader getSurfaceShader(final GeometryData geometry, final int numLights, final int numClipPlanes) {
		final MaterialShader shader = getShader();
		return shader == null ? null : shader.getShader(geometry, numLights, numClipPlanes);
	}
}
