package com.ixledex.serialize;

import java.util.ArrayList;
import java.util.List;

/** A named library: its entries in the order added, and whether writing keeps default values. */
public class LibraryIO<E> {
	private final String name;
	private final ArrayList<E> entries = new ArrayList<>();
	private boolean writeDefaultValues;

	public LibraryIO(final String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final List<E> getEntries() {
		return this.entries;
	}

	public final void add(final E entry) {
		this.entries.add(entry);
	}

	public final boolean isWriteDefaultValues() {
		return this.writeDefaultValues;
	}

	public final void setWriteDefaultValues(final boolean writeDefaultValues) {
		this.writeDefaultValues = writeDefaultValues;
	}
}
