package com.ixledex.material;

/** A material: named surfaces, one per surface type (rendering mode). */
public interface IMaterial {
	String getName();
	
	/** The surface for a surface type, or null when the material has none for it. */
	ISurface getSurface(String type);
	
	Iterable<? extends ISurface> getSurfaces();
}
