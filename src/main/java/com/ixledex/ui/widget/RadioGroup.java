/*
 * Keeps at most one selected button among those added and notifies listeners when it changes. add
 * links a button through its group field, select swaps the selection and turns the former button
 * off, and setSelected(null) clears it; each change fires one event.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

/** Radio buttons of which at most one is selected; listeners hear each change of the selected one. */
public final class RadioGroup {
	private final Array<RadioButton> buttons = new Array<>();
	/**
	 * Starts with one slot and grows by one slot per listener added when full.
	 */
	private final Array<ChangeListener> listeners = new Array<>(1, 1);
	private RadioButton selected;

	public void add(final RadioButton button) {
		this.buttons.add(button);
		button.group = this;
		if (button.isSelected()) {
			select(button);
		}
	}

	public void clear() {
		for (final RadioButton b : this.buttons) {
			b.group = null;
		}
		this.buttons.clear();
		this.selected = null;
	}

	public RadioButton getSelected() {
		return this.selected;
	}

	/** null unselects the selected button. */
	public void setSelected(final RadioButton button) {
		if (button != null) {
			button.setSelected(true);
		}
		else if (this.selected != null) {
			final RadioButton old = this.selected;
			this.selected = null;
			old.setSelected(false);
			fireChange();
		}
	}

	public boolean addChangeListener(final ChangeListener l) {
		return this.listeners.add(l);
	}

	void select(final RadioButton button) {
		// Reselecting the current button returns here, so it fires no event.
		if (this.selected == button) {
			return;
		}
		final RadioButton old = this.selected;
		// The field is updated before the old button is turned off, so anything reached from
		// old.setSelected already sees the new selection.
		this.selected = button;
		if (old != null) {
			old.setSelected(false);
		}
		fireChange();
	}

	private void fireChange() {
		final ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < this.listeners.size(); i++) {
			try {
				this.listeners.get(i).stateChanged(e);
			}
			catch (final Throwable t) {
				Log.printStack(t);
			}
		}
	}
}
