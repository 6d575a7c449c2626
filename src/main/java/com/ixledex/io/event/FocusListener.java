/*
 * Two callbacks, one for focus gained and one for focus lost, each taking a FocusEvent.
 */
package com.ixledex.io.event;

public interface FocusListener {
	void focusGained(FocusEvent e);

	void focusLost(FocusEvent e);
}
