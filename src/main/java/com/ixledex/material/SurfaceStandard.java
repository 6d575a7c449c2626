package com.ixledex.material;

import com.ixledex.material.Map.MapType;
import com.ixledex.math.Color3;
import com.ixledex.texture.TextureID;

/** A classic surface: colours, shininess, transparency and maps, with the shader generated from them. */
public final class SurfaceStandard implements ISurface {
	public final Color3 ambient = new Color3(0.2f, 0.2f, 0.2f);
	public final Color3 diffuse = new Color3(0.8f, 0.8f, 0.8f);
	public final Color3 specular = new Color3(0.0f, 0.0f, 0.0f);
	public final Color3 emission = new Color3(0.0f, 0.0f, 0.0f);
	private float shininess, transparency;
	private boolean twoSided, receiveLight = true, forceAlphaTest;
	boolean useDiffuseAlpha = true;
	private MapList maps = new MapList();
	private MaterialShader shader;
	
	/** Takes every property and the maps (shared) of source; the shader stays. */
	final void setProperties(final SurfaceStandard source) {
		this.ambient.set(source.ambient);
		this.diffuse.set(source.diffuse);
		this.specular.set(source.specular);
		this.emission.set(source.emission);
		this.shininess = source.shininess;
		this.transparency = source.transparency;
		this.twoSided = source.twoSided;
		this.receiveLight = source.receiveLight;
		this.forceAlphaTest = source.forceAlphaTest;
		this.useDiffuseAlpha = source.useDiffuseAlpha;
		this.maps = source.maps;
	}
	
	final void setMapList(final MapList maps) {
		this.maps = maps;
	}
	
	/** Same colours, properties and maps (type, texture name, tiling and offset). */
	public final boolean equalsForMerge(final SurfaceStandard o) {
		if (!sameColor(this.ambient, o.ambient) || !sameColor(this.diffuse, o.diffuse) || !sameColor(this.specular, o.specular)
			|| !sameColor(this.emission, o.emission) || this.shininess != o.shininess || this.transparency != o.transparency
			|| this.twoSided != o.twoSided || this.receiveLight != o.receiveLight || this.forceAlphaTest != o.forceAlphaTest
			|| this.useDiffuseAlpha != o.useDiffuseAlpha)
			return false;
		for (final MapType type : MapType.valuesCached()) {
			final Map a = this.maps.get(type), b = o.maps.get(type);
			if (a == null || b == null) {
				if (a != b)
					return false;
			} else if (!java.util.Objects.equals(a.getTextureName(), b.getTextureName()) || a.uTile != b.uTile || a.vTile != b.vTile
				|| a.uOffset != b.uOffset || a.vOffset != b.vOffset) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean sameColor(final Color3 a, final Color3 b) {
		return a.r == b.r && a.g == b.g && a.b == b.b;
	}
	
	public final float getShininess() {
		return this.shininess;
	}
	
	public final void setShininess(final float shininess) {
		this.shininess = shininess;
	}
	
	/** 0 opaque to 1 invisible. */
	public final float getTransparency() {
		return this.transparency;
	}
	
	public final void setTransparency(final float transparency) {
		this.transparency = transparency;
	}
	
	/** True when the surface colour is not opaque. */
	public final boolean hasAlpha() {
		return this.transparency > 0.0f;
	}
	
	public final boolean isTwoSided() {
		return this.twoSided;
	}
	
	public final void setTwoSided(final boolean twoSided) {
		this.twoSided = twoSided;
	}
	
	public final boolean isReceiveLight() {
		return this.receiveLight;
	}
	
	public final void setReceiveLight(final boolean receiveLight) {
		this.receiveLight = receiveLight;
	}
	
	public final boolean isForceAlphaTest() {
		return this.forceAlphaTest;
	}
	
	public final void setForceAlphaTest(final boolean forceAlphaTest) {
		this.forceAlphaTest = forceAlphaTest;
	}
	
	/** Whether the alpha of the diffuse map is the surface's alpha. */
	public final void setUseDiffuseAlpha(final boolean useDiffuseAlpha) {
		this.useDiffuseAlpha = useDiffuseAlpha;
	}
	
	/**
	 * How the maps make the surface transparent: through a loaded opacity map when useOpacityMap,
	 * else through the alpha channel of a loaded diffuse map when the diffuse alpha is used.
	 */
	public final TextureID.AlphaMode getMapAlphaMode(final boolean useOpacityMap) {
		if (useOpacityMap) {
			final Map opacity = this.maps.get(MapType.Opacity);
			if (opacity != null && opacity.getTextureID() != null)
				return TextureID.AlphaMode.AlphaBlend;
		}
		final Map diffuse = this.maps.get(MapType.Diffuse);
		final TextureID id = diffuse == null ? null : diffuse.getTextureID();
		if (this.useDiffuseAlpha && id != null && id.hasAlphaChannel())
			return id.getAlphaChannelMode();
		return TextureID.AlphaMode.No;
	}
	
	@Override
	public final MapList getMapList() {
		return this.maps;
	}
	
	@Override
	public final MaterialShader getShader() {
		return this.shader;
	}
	
	@Override
	public final void setShader(final MaterialShader shader) {
		this.shader = MaterialShader.swap(this.shader, shader);
	}
}
