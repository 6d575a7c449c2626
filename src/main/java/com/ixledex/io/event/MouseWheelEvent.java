package com.ixledex.io.event;

/**
 * Wheel moved (507). The rotation counts notches, negative when the wheel moves away from the user.
 * Scroll type and amount are taken for AWT's argument order but not kept: callers read only the
 * rotation.
 */
public final class MouseWheelEvent extends MouseEvent {
	private final int wheelRotation;

	public MouseWheelEvent(final Object source, final int id, final long when, final int modifiers, final int x,
			final int y, final int clickCount, final int button, final int scrollType, final int scrollAmount,
			final int wheelRotation) {
		super(source, id, when, modifiers, x, y, clickCount, button);
		this.wheelRotation = wheelRotation;
	}

	public int getWheelRotation() {
		return this.wheelRotation;
	}
}
