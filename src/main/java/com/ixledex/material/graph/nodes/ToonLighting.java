package com.ixledex.material.graph.nodes;

/** Per-pixel lighting whose diffuse term is cut into LEVELS flat bands. */
public class ToonLighting extends PerPixelLighting {
	public static final int LEVELS = 4;
	
	public ToonLighting() {
		super("normal");
	}
	
	@Override
	String diffuseFactor() {
		return "(ceil(NdotL * " + LEVELS + ".0) / " + LEVELS + ".0)";
	}
}
