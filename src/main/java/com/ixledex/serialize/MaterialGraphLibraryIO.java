package com.ixledex.serialize;

import com.ixledex.material.graph.MaterialGraph;

/** A library of material graphs by name. */
public final class MaterialGraphLibraryIO extends LibraryIO<XmlEntry<String, MaterialGraph>> {
	public MaterialGraphLibraryIO(final String name) {
		super(name);
	}
}
