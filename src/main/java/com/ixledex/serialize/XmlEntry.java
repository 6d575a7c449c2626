package com.ixledex.serialize;

/**
 * A named value of a library. The name is a String (the bound keeps it one in raw uses).
 */
public final class XmlEntry<K extends String, V> {
	public final K name;
	public final V value;

	public XmlEntry(final K name, final V value) {
		this.name = name;
		this.value = value;
	}
}
