package com.ixledex.util;

import app.render.ValueIterator;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Value view of a SoftHashMap over its entry set; removal removes the whole entry.
 */
public final class SoftHashMapValues<K, V> extends AbstractCollection<V> {
	public final Set<Map.Entry<K, V>> entries;
	
	SoftHashMapValues(final Set<Map.Entry<K, V>> entries) {
		this.entries = entries;
	}
	
	@Override
	public final Iterator<V> iterator() {
		return new ValueIterator<K, V>(this);
	}
	
	@Override
	public final int size() {
		return this.entries.size();
	}
}
