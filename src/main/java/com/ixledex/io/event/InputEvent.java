package com.ixledex.io.event;

import java.util.EventObject;

/**
 * A key, mouse or action event, with AWT's event ids and extended modifier masks: shift 0x40,
 * ctrl 0x80, meta 0x100, alt 0x200, mouse buttons 1 to 3 0x400, 0x800 and 0x1000.
 */
public abstract class InputEvent extends EventObject {
	private final int id;
	private final long when;
	private final int modifiers;

	protected InputEvent(final Object source, final int id, final long when, final int modifiers) {
		super(source);
		this.id = id;
		this.when = when;
		this.modifiers = modifiers;
	}

	public final int getID() {
		return this.id;
	}

	/** Time of the event in milliseconds, as System.currentTimeMillis gives it. */
	public final long getWhen() {
		return this.when;
	}

	public final int getModifiersEx() {
		return this.modifiers;
	}

	public final boolean isShiftDown() {
		return (this.modifiers & 0x40) != 0;
	}

	public final boolean isControlDown() {
		return (this.modifiers & 0x80) != 0;
	}

	public final boolean isAltDown() {
		return (this.modifiers & 0x200) != 0;
	}
}
