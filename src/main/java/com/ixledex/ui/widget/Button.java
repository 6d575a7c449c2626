package com.ixledex.ui.widget;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.UI;

/** A label that takes the focus when pressed, and fires its action on Enter or Space while it has it. */
public class Button extends Label {
	public Button() {
		setFocusable(true);
	}

	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent event) {
		if (hasFocus() && (event.getKeyCode() == 10 || event.getKeyCode() == 32)) { // enter, space
			fireAction(ui, event, COMMAND_KEY_ENTER);
			return true;
		}
		return super.onKeyPressed(ui, event);
	}
}
