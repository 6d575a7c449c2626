package com.ixledex.io.event;

/**
 * Key typed (400), pressed (401) or released (402), with an AWT virtual key code and the typed
 * character, '\uffff' for a key without one.
 */
public final class KeyEvent extends InputEvent {
	private final int keyCode;
	private final char keyChar;

	public KeyEvent(final Object source, final int id, final long when, final int modifiers, final int keyCode,
			final char keyChar) {
		super(source, id, when, modifiers);
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}

	public int getKeyCode() {
		return this.keyCode;
	}

	public char getKeyChar() {
		return this.keyChar;
	}

	/** A copy of this event with another id. */
	public KeyEvent withID(final int id) {
		return new KeyEvent(getSource(), id, getWhen(), getModifiersEx(), this.keyCode, this.keyChar);
	}
}
