package com.ixledex.material.graph.nodes;

/** A cube map lookup in a direction (e.g. a reflected or refracted eye vector); see setMap. */
public class Cubemap extends TextureCube {
	public Cubemap() {
		super("cubemap");
	}
}
