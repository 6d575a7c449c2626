package com.ixledex.ui.widget;

/** Pixel margins on the four sides, given in the order top, left, bottom, right. */
public final class Insets {
	public int top;
	public int left;
	public int bottom;
	public int right;

	public Insets set(final int top, final int left, final int bottom, final int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		return this;
	}
}
