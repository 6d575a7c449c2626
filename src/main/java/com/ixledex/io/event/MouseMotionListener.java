package com.ixledex.io.event;

/** Each method returns true when it consumed the event. */
public interface MouseMotionListener {
	boolean mouseMoved(MouseEvent e);

	boolean mouseDragged(MouseEvent e);
}
