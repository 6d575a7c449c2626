package com.ixledex.io.input;

import com.ixledex.math.Point;

/** Polled state of the pointer and keys. Buttons count from 0; keys are AWT virtual key codes. */
public interface IInput {
	/** Greater than 0 while the button is held. */
	int isButtonPressed(int button);

	/** Greater than 0 while the key is held. */
	int isKeyPressed(int keyCode);

	Point getPointer();

	/** The pointer movement since the last poll while the button is held. */
	Point getPointerDrag(int button);

	/** Holds the pointer at the given position, or frees it for null. */
	void lockPointer(Point position);
}
