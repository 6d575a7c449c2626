package com.ixledex.io.input;

import com.ixledex.util.awt.AwtInterface;

/** The system clipboard, reached through AWT. */
public final class Clipboard {
	private Clipboard() {
	}

	public static void copyOs(final String text) {
		AwtInterface.copy(text);
	}

	/** The clipboard contents, a String for plain text, or null when nothing readable is there. */
	public static Object pasteOs() {
		return AwtInterface.paste();
	}
}
