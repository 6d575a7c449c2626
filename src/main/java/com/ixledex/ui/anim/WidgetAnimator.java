package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/** Added to a widget, it is updated with the time passed on each frame the widget is visible and enabled. */
public interface WidgetAnimator<W extends Widget> {
	void update(W widget, long timePassedMs);
}
