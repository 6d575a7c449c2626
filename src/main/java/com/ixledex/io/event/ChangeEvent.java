package com.ixledex.io.event;

import java.util.EventObject;

/** The state of the source changed. */
public final class ChangeEvent extends EventObject {
	public ChangeEvent(final Object source) {
		super(source);
	}
}
