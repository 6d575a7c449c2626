package com.ixledex.ui.widget;

/** Direction in which a LinearLayout lines up the widgets in the order they were added. */
public enum Orientation {
	horizontal, verticalDown
}
