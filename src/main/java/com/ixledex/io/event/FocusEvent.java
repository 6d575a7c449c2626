/*
 * Holds only the source and an id; isFocusGained compares the id with 1004, so any other id counts
 * as lost.
 */
package com.ixledex.io.event;

import java.util.EventObject;

/** Focus gained (1004) or lost (1005). */
public final class FocusEvent extends EventObject {
	private final int id;

	public FocusEvent(final Object source, final int id) {
		super(source);
		this.id = id;
	}

	public boolean isFocusGained() {
		return this.id == 1004;
	}
}
