package com.ixledex.serialize;

import com.ixledex.io.ITagWriter;
import com.ixledex.material.graph.MaterialGraph;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a material graph as field tags, its nodes and their connections included, and reads it
 * back into {@link #materialGraph} as the sub-parser of the graph's tag. Nodes shared by graphs of
 * one library are written once and read back shared, as long as one writer and one reader serve
 * the whole library. The code that nodes cache for a compiler is not written.
 */
public final class MaterialGraphRW extends FieldRW {
	/** The graph that the fields read are set on. */
	public MaterialGraph materialGraph;

	public MaterialGraphRW() {
		super(new HashMap<>(), "blockCompiler", "block");
	}

	/** written: the ids of the objects of the library written so far. */
	public void write(final ITagWriter out, final MaterialGraph graph, final Map<Object, String> written,
			final boolean writeDefaults) throws IOException {
		writeFields(out, graph, writeDefaults, written);
	}

	@Override
	Object root() {
		return this.materialGraph;
	}

	public MaterialGraph get() {
		return this.materialGraph;
	}
}
