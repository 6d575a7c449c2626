package com.ixledex.util;

import app.render.KeyIterator;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Key view of a SoftHashMap over its entry set; removal removes the whole entry.
 */
public final class SoftHashMapKeys<K, V> extends AbstractSet<K> {
	public final Set<Map.Entry<K, V>> entries;
	
	SoftHashMapKeys(final Set<Map.Entry<K, V>> entries) {
		this.entries = entries;
	}
	
	@Override
	public final Iterator<K> iterator() {
		return new KeyIterator<K, V>(this);
	}
	
	@Override
	public final int size() {
		return this.entries.size();
	}
}
