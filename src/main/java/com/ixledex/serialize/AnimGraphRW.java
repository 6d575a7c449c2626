package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.ITagWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animation graph as field tags, its timeline and animation included, and reads it back
 * into {@link #animGraph} as the sub-parser of the graph's tag. Nodes and animations shared by
 * graphs of one library are written once and read back shared, as long as one writer and one
 * reader serve the whole library.
 */
public final class AnimGraphRW extends FieldRW {
	/** The graph that the fields read are set on. */
	public AnimGraph animGraph;

	public AnimGraphRW() {
		super(new HashMap<>());
	}

	/** written: the ids of the objects of the library written so far. */
	public void write(final ITagWriter out, final AnimGraph graph, final Map<Object, String> written,
			final boolean writeDefaults) throws IOException {
		writeFields(out, graph, writeDefaults, written);
	}

	@Override
	Object root() {
		return this.animGraph;
	}

	public AnimGraph get() {
		return this.animGraph;
	}
}
