package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.UI;

/** A check box that a click only selects; in a RadioGroup, selecting it unselects the others. */
public class RadioButton extends CheckBox {
	RadioGroup group;

	@Override
	protected void changeSelected(final boolean selected, final boolean byUser) {
		super.changeSelected(selected, byUser);
		if (selected && this.group != null) {
			this.group.select(this);
		}
	}

	@Override
	protected void onActionPerformed(final UI ui, final ActionEvent e) {
		changeSelected(true, true);
	}
}
