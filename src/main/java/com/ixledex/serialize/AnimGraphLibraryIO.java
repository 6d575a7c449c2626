package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;

/** A library of animation graphs by name. */
public final class AnimGraphLibraryIO extends LibraryIO<XmlEntry<String, AnimGraph>> {
	public AnimGraphLibraryIO(final String name) {
		super(name);
	}
}
