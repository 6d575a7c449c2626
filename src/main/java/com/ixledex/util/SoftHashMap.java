package com.ixledex.util;

import app.render.SimpleEntry;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map whose values are held by soft references, so the collector may drop them under memory
 * pressure; an entry whose value was collected disappears from the map. Null values are not
 * stored: putting null removes the key. Thread safety is that of the backing map.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, SoftReference<V>> map;
	private final ReferenceQueue<V> collected = new ReferenceQueue<>();
	private final Set<Map.Entry<K, V>> entries = new Entries();
	
	/**
	 * @param map the backing map, used by this instance only (for example a ConcurrentHashMap).
	 */
	public SoftHashMap(final Map<K, SoftReference<V>> map) {
		this.map = map;
	}
	
	private static final class Value<K, V> extends SoftReference<V> {
		final K key;
		
		Value(final K key, final V value, final ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}
	
	/**
	 * Removes the entries whose values were collected, unless the key was put again since.
	 */
	@SuppressWarnings("unchecked")
	private void expunge() {
		Value<K, V> v;
		while((v = (Value<K, V>) this.collected.poll()) != null) this.map.remove(v.key, v);
	}
	
	@Override
	public V get(final Object key) {
		expunge();
		final SoftReference<V> ref = this.map.get(key);
		return ref == null ? null : ref.get();
	}
	
	@Override
	public V put(final K key, final V value) {
		if(value == null) return remove(key);
		expunge();
		final SoftReference<V> old = this.map.put(key, new Value<>(key, value, this.collected));
		return old == null ? null : old.get();
	}
	
	@Override
	public V remove(final Object key) {
		expunge();
		final SoftReference<V> old = this.map.remove(key);
		return old == null ? null : old.get();
	}
	
	@Override
	public void clear() {
		this.map.clear();
		expunge();
	}
	
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return this.entries;
	}
	
	@Override
	public Set<K> keySet() {
		return new SoftHashMapKeys<>(this.entries);
	}
	
	@Override
	public Collection<V> values() {
		return new SoftHashMapValues<>(this.entries);
	}
	
	/**
	 * Live entries as read-only snapshots of key and value. Removing through the iterator removes
	 * the entry from the map.
	 */
	private final class Entries extends AbstractSet<Map.Entry<K, V>> {
		@Override
		public Iterator<Map.Entry<K, V>> iterator() {
			expunge();
			return new EntryIterator();
		}
		
		/**
		 * May count entries whose values were collected since the last map operation.
		 */
		@Override
		public int size() {
			expunge();
			return SoftHashMap.this.map.size();
		}
	}
	
	private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
		private final Iterator<Map.Entry<K, SoftReference<V>>> it = SoftHashMap.this.map.entrySet().iterator();
		private Map.Entry<K, V> next;
		private Map.Entry<K, V> last;
		
		/**
		 * Skips entries whose values were collected. The value is held strongly by the pending entry.
		 */
		@Override
		public boolean hasNext() {
			while(this.next == null && this.it.hasNext()) {
				final Map.Entry<K, SoftReference<V>> e = this.it.next();
				final V value = e.getValue().get();
				if(value != null) this.next = new SimpleEntry<>(e.getKey(), value);
			}
			return this.next != null;
		}
		
		@Override
		public Map.Entry<K, V> next() {
			if(!hasNext()) throw new NoSuchElementException();
			this.last = this.next;
			this.next = null;
			return this.last;
		}
		
		/**
		 * Removes by key, since hasNext may have moved the backing iterator past the last entry.
		 */
		@Override
		public void remove() {
			if(this.last == null) throw new IllegalStateException();
			SoftHashMap.this.map.remove(this.last.getKey());
			this.last = null;
		}
	}
}
