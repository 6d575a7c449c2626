package com.ixledex.material;

import com.ixledex.material.Map.MapType;

import java.util.ArrayList;
import java.util.Iterator;

/** At most one map per type, iterated in type order. */
public final class MapList implements Iterable<Map> {
	private final Map[] maps = new Map[MapType.size()];
	
	public final Map get(final MapType type) {
		return this.maps[type.ordinal()];
	}
	
	/** Replaces the map of the same type; returns the replaced one. */
	public final Map put(final Map map) {
		final Map old = this.maps[map.type.ordinal()];
		this.maps[map.type.ordinal()] = map;
		return old;
	}
	
	public final Map remove(final MapType type) {
		final Map old = this.maps[type.ordinal()];
		this.maps[type.ordinal()] = null;
		return old;
	}
	
	/** True when a map of that type has a texture. */
	public final boolean hasActiveMap(final MapType type) {
		final Map map = this.maps[type.ordinal()];
		return map != null && map.getTexture() != null;
	}
	
	public final boolean isEmpty() {
		for (final Map map : this.maps)
			if (map != null)
				return false;
		return true;
	}
	
	@Override
	public final Iterator<Map> iterator() {
		final ArrayList<Map> list = new ArrayList<>(this.maps.length);
		for (final Map map : this.maps)
			if (map != null)
				list.add(map);
		return list.iterator();
	}
}
