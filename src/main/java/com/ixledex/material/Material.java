/*
 * Looks up shader surfaces by surface type in the map it was given, returning null for a type with
 * no surface, and iterates them in the map's insertion order.
 */
package com.ixledex.material;

import java.util.LinkedHashMap;

/** A material of shader surfaces, one per surface type. */
public final class Material implements IMaterial {
	private final String name;
	/**
	 * The caller's map is kept as passed, not copied, so later changes to it show through this
	 * material.
	 */
	private final LinkedHashMap<String, Surface> surfaces;
	
	public Material(final String name, final LinkedHashMap<String, Surface> surfaces) {
		this.name = name;
		this.surfaces = surfaces;
	}
	
	@Override
	public final String getName() {
		return this.name;
	}
	
	@Override
	public final Surface getSurface(final String type) {
		return this.surfaces.get(type);
	}
	
	@Override
	public final Iterable<Surface> getSurfaces() {
		return this.surfaces.values();
	}
}
