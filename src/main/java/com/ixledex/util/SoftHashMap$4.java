package com.ixledex.util;

import app.render.ValueIterator;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Value view of a SoftHashMap over its entry set a; removal removes the whole entry.
 */
public final class SoftHashMap$4<K, V> extends AbstractCollection<V> {
	public final Set<Map.Entry<K, V>> a;
	
	SoftHashMap$4(final Set<Map.Entry<K, V>> entries) {
		this.a = entries;
	}
	
	@Override
	public final Iterator<V> iterator() {
		return new ValueIterator<K, V>(this);
	}
	
	@Override
	public final int size() {
		return this.a.size();
	}
}
