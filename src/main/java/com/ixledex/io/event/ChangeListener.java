/*
 * A single callback, stateChanged, which receives the ChangeEvent for a changed source.
 */
package com.ixledex.io.event;

public interface ChangeListener {
	void stateChanged(ChangeEvent e);
}
