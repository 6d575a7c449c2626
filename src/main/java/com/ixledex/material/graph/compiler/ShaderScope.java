package com.ixledex.material.graph.compiler;

/**
 * The stages a value can be computed in, as a set: Vertex, Fragment, Both or None.
 */
public enum ShaderScope {
	Vertex, Fragment, Both, None;
	
	private boolean hasVertex() {
		return this == Vertex || this == Both;
	}
	
	private boolean hasFragment() {
		return this == Fragment || this == Both;
	}
	
	/** The stages in both sets, e.g. Both and Vertex give Vertex, Vertex and Fragment give None. */
	public final ShaderScope intersection(final ShaderScope s) {
		final boolean v = hasVertex() && s.hasVertex(), f = hasFragment() && s.hasFragment();
		return v ? (f ? Both : Vertex) : (f ? Fragment : None);
	}
	
	/** The later of two stages: Fragment over Vertex over Both and None; this on a tie. */
	public final ShaderScope higherScope(final ShaderScope s) {
		if(this == Fragment || s == Fragment) return Fragment;
		if(this == Vertex || s == Vertex) return Vertex;
		return this;
	}
}
