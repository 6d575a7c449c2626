package com.ixledex.ui.widget;

import com.ixledex.math.Size;

/** Sizes and places the visible widgets of a panel inside its internal viewport. */
public interface ILayout {
	/** Stores the smallest content size that holds every widget at its preferred size. */
	void getMinSize(Panel panel, Size size);

	void layout(Panel panel);
}
