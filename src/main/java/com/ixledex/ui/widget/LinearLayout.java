package com.ixledex.ui.widget;

/** Lines the visible widgets up in the order they were added, each in its own column (horizontal) or row (verticalDown), with the GridLayout sizing rules. */
public class LinearLayout extends GridLayout {
	private final Orientation orientation;

	public LinearLayout(final Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	protected int getColumn(final Widget widget, final int index) {
		return this.orientation == Orientation.horizontal ? index : 0;
	}

	@Override
	protected int getRow(final Widget widget, final int index) {
		return this.orientation == Orientation.horizontal ? 0 : -index;
	}
}
