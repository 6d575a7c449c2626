package com.ixledex.io.event;

/** Action performed (1001) by a widget, with the time and modifiers of the input that caused it. */
public final class ActionEvent extends InputEvent {
	public ActionEvent(final Object source, final int id, final long when, final String command, final int modifiers) {
		super(source, id, when, modifiers);
	}
}
