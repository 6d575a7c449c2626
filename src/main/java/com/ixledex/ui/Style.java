package com.ixledex.ui;

import com.ixledex.ui.widget.Widget;

/** A named set of properties of a theme, applied to each widget that names it. */
public abstract class Style {
	private final String name;

	protected Style(final String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public abstract void apply(UI ui, Widget widget);
}
