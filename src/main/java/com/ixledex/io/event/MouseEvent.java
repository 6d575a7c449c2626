package com.ixledex.io.event;

import com.ixledex.math.Point;

/**
 * Mouse clicked (500), pressed (501), released (502), moved (503), entered (504), exited (505) or
 * dragged (506). Buttons are numbered as in AWT: 1 left, 2 middle, 3 right, 0 none.
 */
public class MouseEvent extends InputEvent {
	/** Largest squared distance in pixels between press and release that still counts as a click. */
	public static final int CLICK_TOLERANCE = 25;
	/** Milliseconds after a click within which the next one makes a double click. */
	public static final int DOUBLE_CLICK_DELAY = 250;

	private final int x;
	private final int y;
	private final int clickCount;
	private final int button;

	public MouseEvent(final Object source, final int id, final long when, final int modifiers, final int x, final int y,
			final int clickCount, final int button) {
		super(source, id, when, modifiers);
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
		this.button = button;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	/** A new point at x, y. */
	public final Point getPoint() {
		return new Point(this.x, this.y);
	}

	public final int getClickCount() {
		return this.clickCount;
	}

	public final int getButton() {
		return this.button;
	}

	/** A copy of this event with another id. */
	public final MouseEvent withID(final int id) {
		return new MouseEvent(getSource(), id, getWhen(), getModifiersEx(), this.x, this.y, this.clickCount, this.button);
	}

	/** A copy of this event with another click count. */
	public final MouseEvent withClickCount(final int clickCount) {
		return new MouseEvent(getSource(), getID(), getWhen(), getModifiersEx(), this.x, this.y, clickCount, this.button);
	}
}
