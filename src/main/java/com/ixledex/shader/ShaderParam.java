package com.ixledex.shader;

import com.ixledex.material.MapList;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.texture.TextureID;

/** The surface and vertex data a generated shader is built for. */
public final class ShaderParam {
	/** Write a g-buffer (colour, normal and depth, optionally depth derivatives) instead of a colour. */
	public boolean mrt, mrtDerivatives;
	/** No material colours, lights or clip planes. */
	public boolean noMaterial;
	public boolean lighting, twoSided;
	/** The diffuse map's alpha is the alpha tested without material. */
	public boolean diffuseMapAlpha;
	public boolean alphaTest;
	/** Colour from the vertex colours, or else from the uniform colour instead of the material. */
	public boolean vertexColor, uniformColor;
	/** The maps to sample, null without texture coordinates. */
	public MapList maps;
	
	/**
	 * Parameters for drawing vertices with the given attributes in surface: lit when the surface
	 * receives light and normals exist, coloured by the vertex colours or else the uniform colour,
	 * mapped only with texture coordinates.
	 */
	public static final ShaderParam of(final SurfaceStandard surface, final boolean hasTexCoords, final boolean hasNormals,
			final boolean hasColors) {
		final ShaderParam p = new ShaderParam();
		p.lighting = hasNormals && surface.isReceiveLight();
		p.twoSided = surface.isTwoSided();
		p.vertexColor = hasColors;
		p.uniformColor = !hasColors;
		p.maps = hasTexCoords ? surface.getMapList() : null;
		p.alphaTest = surface.isForceAlphaTest() || surface.getMapAlphaMode(true) == TextureID.AlphaMode.AlphaTest;
		p.diffuseMapAlpha = surface.getMapAlphaMode(false) != TextureID.AlphaMode.No;
		return p;
	}
}
