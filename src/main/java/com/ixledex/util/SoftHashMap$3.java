package com.ixledex.util;

import app.render.KeyIterator;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Key view of a SoftHashMap over its entry set a; removal removes the whole entry.
 */
public final class SoftHashMap$3<K, V> extends AbstractSet<K> {
	public final Set<Map.Entry<K, V>> a;
	
	SoftHashMap$3(final Set<Map.Entry<K, V>> entries) {
		this.a = entries;
	}
	
	@Override
	public final Iterator<K> iterator() {
		return new KeyIterator<K, V>(this);
	}
	
	@Override
	public final int size() {
		return this.a.size();
	}
}
