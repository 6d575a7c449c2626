package com.ixledex.ui;

/** Told when an editable text field gains or loses the focus, so a platform can show or hide its on-screen keyboard. */
public interface UiListener {
	void showKeyboard();

	void hideKeyboard();
}
