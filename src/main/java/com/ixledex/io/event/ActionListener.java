package com.ixledex.io.event;

/**
 * Implementations, and lambdas, give onAction; widgets notify through actionPerformed, which hands
 * the event on to it.
 */
public interface ActionListener {
	void onAction(ActionEvent e);

	default void actionPerformed(final ActionEvent e) {
		onAction(e);
	}
}
