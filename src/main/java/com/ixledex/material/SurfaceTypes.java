package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.shader.ShaderParam;

/** The surface types every engine has. */
public final class SurfaceTypes {
	/** The normal rendering mode: a lit, mapped shader made from the standard surface. */
	public static final String SURFACE = "surface";
	
	private SurfaceTypes() {
	}
	
	public static final void registerDefaultSurfaceTypes(final IxleDex ixledex) {
		ixledex.addSurfaceType(SURFACE, (assets, generator, surface) ->
			generator.generate(assets, ShaderParam.of(surface, !surface.getMapList().isEmpty(), true, false)));
	}
}
