package com.ixledex.io.event;

/** Each method returns true when it consumed the event. */
public interface KeyListener {
	boolean keyPressed(KeyEvent e);

	boolean keyReleased(KeyEvent e);

	boolean keyTyped(KeyEvent e);
}
