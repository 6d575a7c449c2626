package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;

/** A label that, when clicked, fires its action and then drops its menu popup down from its bottom-left corner. */
public class Menu extends Label {
	public Menu() {
	}

	public Menu(final Object text) {
		super(text);
	}

	/** Shows the menu popup; false without one or outside the UI thread. */
	public boolean showMenuPopup() {
		final MenuPopup popup = getMenuPopup();
		final UI ui = UI.current();
		if (popup == null || ui == null) {
			return false;
		}
		return popup.showPopup(ui, getLocationOnScreen(new Point()));
	}

	public void hideMenuPopup() {
		final MenuPopup popup = getMenuPopup();
		if (popup != null) {
			popup.hidePopup();
		}
	}

	@Override
	protected void onActionPerformed(final UI ui, final ActionEvent e) {
		if (getMenuPopup() != null && !hasMenuPopupVisible()) {
			showMenuPopup();
		}
	}
}
