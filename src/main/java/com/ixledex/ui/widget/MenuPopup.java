package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;

/** A hidden panel of menu entries, one under the other, that shows over the UI at a point until hidden. */
public class MenuPopup extends Panel {
	private static final Color4 SEPARATOR = new Color4(1, 1, 1, 0.5f);

	public MenuPopup() {
		setLayout(new LinearLayout(Orientation.verticalDown));
		setStyle("panelWithBackground-default");
		setVisible(false);
	}

	/** The popup hangs from the point (in UI pixels), flipped to the side where it fits on the screen. */
	public boolean showPopup(final UI ui, final Point point) {
		setVisible(true);
		setLocationAndAnchorInViewport(point.x, point.y, Anchor.TopLeft, null, ui.getViewport());
		ui.setPopup(this);
		return true;
	}

	public void hidePopup() {
		setVisible(false);
	}

	/** A thin line across the popup. */
	public void addSeparator() {
		final Widget line = new Widget();
		line.setInsets(1, 2, 1, 2);
		line.setSize(0, 3);
		line.setBackgroundColor(SEPARATOR);
		line.getConstraint().setFillWidth(true);
		add(line);
	}

	/** The menu popup the UI shows now, or null. */
	public static MenuPopup getCurrentMenuPopup(final UI ui) {
		final Widget popup = ui.getPopup();
		return popup instanceof MenuPopup && popup.isVisible() ? (MenuPopup) popup : null;
	}
}
