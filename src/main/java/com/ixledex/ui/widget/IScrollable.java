package com.ixledex.ui.widget;

/** Content that tells a ScrollPane how far one wheel notch scrolls it, in pixels; -1 for the pane's default. */
public interface IScrollable {
	int getStepForHorizontalScrolling();

	int getStepForVerticalScrolling();
}
