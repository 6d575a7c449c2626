package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.UI;

/**
 * A label that a click selects and unselects; selected, it shows its pressed background. A change
 * event follows each change of the selection, with isValueAdjusting true only when the user made it.
 */
public class CheckBox extends Label {
	private boolean selected;
	private boolean valueAdjusting;

	@Override
	public boolean addChangeListener(final ChangeListener l) {
		return super.addChangeListener(l);
	}

	public final boolean isSelected() {
		return this.selected;
	}

	public final void setSelected(final boolean selected) {
		changeSelected(selected, false);
	}

	public final boolean isValueAdjusting() {
		return this.valueAdjusting;
	}

	protected void changeSelected(final boolean selected, final boolean byUser) {
		if (this.selected == selected) {
			return;
		}
		this.selected = selected;
		setDown(selected);
		this.valueAdjusting = byUser;
		try {
			fireChange();
		}
		finally {
			this.valueAdjusting = false;
		}
	}

	@Override
	protected void onActionPerformed(final UI ui, final ActionEvent e) {
		changeSelected(!this.selected, true);
	}
}
