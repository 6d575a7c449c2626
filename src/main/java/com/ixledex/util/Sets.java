package com.ixledex.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class Sets {
	private Sets() {
	}
	
	/**
	 * A set that holds its elements weakly: an element no longer referenced elsewhere drops out
	 * once collected. Elements are compared with equals. Not synchronized.
	 */
	public static <T> Set<T> weak() {
		return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
	}
}
