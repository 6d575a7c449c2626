package com.ixledex.io.event;

/** Returns true when it consumed the event. */
public interface MouseWheelListener {
	boolean mouseWheelMoved(MouseWheelEvent e);
}
