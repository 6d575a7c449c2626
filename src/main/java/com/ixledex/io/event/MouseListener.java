package com.ixledex.io.event;

/** The boolean methods return true when they consumed the event. */
public interface MouseListener {
	boolean mouseClicked(MouseEvent e);

	boolean mousePressed(MouseEvent e);

	boolean mouseReleased(MouseEvent e);

	void mouseEntered(MouseEvent e);

	void mouseExited(MouseEvent e);
}
