package com.ixledex.model.asset;

/**
 * A reference by name to an asset kept by the AssetManager rather than by a model, such as a
 * material of the shared library that a geometry uses (GeometryData.materialRef).
 */
public final class AssetKey {
	public final String name;

	public AssetKey(final String name) {
		this.name = name;
	}
}
