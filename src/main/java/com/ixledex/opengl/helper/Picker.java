package com.ixledex.opengl.helper;

import java.util.IdentityHashMap;

/**
 * Gives each drawn object a color of its own, so the object under a pixel can be told from the
 * pixel's color. Ids count from 1 in the order objects are first asked for.
 */
public final class Picker {
	private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<>();
	
	/** @return the opaque ARGB color of object, its id in the RGB bits */
	public final int getColorId(final Object object) {
		return 0xFF000000 | this.ids.computeIfAbsent(object, o -> this.ids.size() + 1);
	}
}
