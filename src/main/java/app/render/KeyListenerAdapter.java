/*
 * Each NEWT key callback becomes one or two engine KeyEvent objects built by toKeyEvent, which
 * takes modifiers from MouseListenerAdapter.toModifiers and the key code from toAwtKeyCode, and
 * those objects are handed to the wrapped engine listener. The adapter keeps no state between
 * events other than the listener and component fixed at construction.
 */
package app.render;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.scene.IComponent;

/**
 * Forwards NEWT key events to an engine listener as AWT-coded events (ids 400-402, AWT key codes
 * and modifier masks) whose source is the component. A press of a key with a character is followed
 * by a typed event (a key without one gets the char 0xFFFF); auto-repeat gives repeated presses without releases.
 */
public final class KeyListenerAdapter implements com.jogamp.newt.event.KeyListener {
	/**
	 * Every callback calls this directly, so it must not be null.
	 */
	private final KeyListener listener;
	/**
	 * Becomes the source of every event built here.
	 */
	private final IComponent component;
	
	public KeyListenerAdapter(final KeyListener listener, final IComponent component) {
		this.listener = listener;
		this.component = component;
	}
	
	@Override
	public void keyPressed(final com.jogamp.newt.event.KeyEvent e) {
		// 401 is the press id. The typed event is derived from this same object after the press is
		// delivered, so the listener always sees the press before the typed event.
		final KeyEvent pressed = toKeyEvent(e, 401);
		this.listener.keyPressed(pressed);
		if (pressed.getKeyChar() != '\uffff')
			this.listener.keyTyped(pressed.withID(400));
	}
	
	@Override
	public void keyReleased(final com.jogamp.newt.event.KeyEvent e) {
		// Releases flagged as auto-repeat are dropped, so a held key yields a single 402 event
		// when it is finally let go.
		if (!e.isAutoRepeat())
			this.listener.keyReleased(toKeyEvent(e, 402));
	}
	
	/**
	 * id is one of 400, 401 or 402. The timestamp is copied from the NEWT event, and the modifiers
	 * come from MouseListenerAdapter.toModifiers.
	 */
	private KeyEvent toKeyEvent(final com.jogamp.newt.event.KeyEvent e, final int id) {
		final char c = e.getKeyChar();
		return new KeyEvent(this.component, id, e.getWhen(), MouseListenerAdapter.toModifiers(e), toAwtKeyCode(e.getKeyCode()),
				(c == com.jogamp.newt.event.KeyEvent.NULL_CHAR) ? '\uffff' : c);
	}
	
	/**
	 * NEWT and AWT share the codes of letters, digits and most punctuation; the others are mapped.
	 */
	static int toAwtKeyCode(final short newtCode) {
		return switch (newtCode) {
			case com.jogamp.newt.event.KeyEvent.VK_HOME -> 36;
			case com.jogamp.newt.event.KeyEvent.VK_END -> 35;
			case com.jogamp.newt.event.KeyEvent.VK_PRINTSCREEN -> 154;
			case com.jogamp.newt.event.KeyEvent.VK_PAGE_DOWN -> 34;
			case com.jogamp.newt.event.KeyEvent.VK_ENTER -> 10;
			case com.jogamp.newt.event.KeyEvent.VK_SHIFT -> 16;
			case com.jogamp.newt.event.KeyEvent.VK_PAGE_UP -> 33;
			case com.jogamp.newt.event.KeyEvent.VK_ALT_GRAPH -> 65406;
			case com.jogamp.newt.event.KeyEvent.VK_PAUSE -> 19;
			case com.jogamp.newt.event.KeyEvent.VK_SCROLL_LOCK -> 145;
			case com.jogamp.newt.event.KeyEvent.VK_CANCEL -> 3;
			case com.jogamp.newt.event.KeyEvent.VK_INSERT -> 155;
			case com.jogamp.newt.event.KeyEvent.VK_EXCLAMATION_MARK -> 517;
			case com.jogamp.newt.event.KeyEvent.VK_QUOTEDBL -> 152;
			case com.jogamp.newt.event.KeyEvent.VK_NUMBER_SIGN -> 520;
			case com.jogamp.newt.event.KeyEvent.VK_DOLLAR -> 515;
			case com.jogamp.newt.event.KeyEvent.VK_AMPERSAND -> 150;
			case com.jogamp.newt.event.KeyEvent.VK_QUOTE -> 222;
			case com.jogamp.newt.event.KeyEvent.VK_LEFT_PARENTHESIS -> 519;
			case com.jogamp.newt.event.KeyEvent.VK_RIGHT_PARENTHESIS -> 522;
			case com.jogamp.newt.event.KeyEvent.VK_ASTERISK -> 151;
			case com.jogamp.newt.event.KeyEvent.VK_PLUS -> 521;
			case com.jogamp.newt.event.KeyEvent.VK_COLON -> 513;
			case com.jogamp.newt.event.KeyEvent.VK_LESS -> 153;
			case com.jogamp.newt.event.KeyEvent.VK_GREATER -> 160;
			case com.jogamp.newt.event.KeyEvent.VK_AT -> 512;
			case com.jogamp.newt.event.KeyEvent.VK_CIRCUMFLEX -> 514;
			case com.jogamp.newt.event.KeyEvent.VK_UNDERSCORE -> 523;
			case com.jogamp.newt.event.KeyEvent.VK_BACK_QUOTE -> 192;
			case com.jogamp.newt.event.KeyEvent.VK_LEFT_BRACE -> 161;
			case com.jogamp.newt.event.KeyEvent.VK_RIGHT_BRACE -> 162;
			case com.jogamp.newt.event.KeyEvent.VK_SEPARATOR -> 108;
			case com.jogamp.newt.event.KeyEvent.VK_DECIMAL -> 110;
			case com.jogamp.newt.event.KeyEvent.VK_ADD -> 107;
			case com.jogamp.newt.event.KeyEvent.VK_SUBTRACT -> 109;
			case com.jogamp.newt.event.KeyEvent.VK_MULTIPLY -> 106;
			case com.jogamp.newt.event.KeyEvent.VK_DIVIDE -> 111;
			case com.jogamp.newt.event.KeyEvent.VK_DELETE -> 127;
			case com.jogamp.newt.event.KeyEvent.VK_NUM_LOCK -> 144;
			case com.jogamp.newt.event.KeyEvent.VK_LEFT -> 37;
			case com.jogamp.newt.event.KeyEvent.VK_UP -> 38;
			case com.jogamp.newt.event.KeyEvent.VK_RIGHT -> 39;
			case com.jogamp.newt.event.KeyEvent.VK_DOWN -> 40;
			case com.jogamp.newt.event.KeyEvent.VK_CONTEXT_MENU -> 525;
			case com.jogamp.newt.event.KeyEvent.VK_WINDOWS -> 524;
			case com.jogamp.newt.event.KeyEvent.VK_META -> 157;
			case com.jogamp.newt.event.KeyEvent.VK_HELP -> 156;
			case com.jogamp.newt.event.KeyEvent.VK_FINAL -> 24;
			case com.jogamp.newt.event.KeyEvent.VK_COMPOSE -> 65312;
			case com.jogamp.newt.event.KeyEvent.VK_BEGIN -> 65368;
			case com.jogamp.newt.event.KeyEvent.VK_STOP -> 65480;
			case com.jogamp.newt.event.KeyEvent.VK_INVERTED_EXCLAMATION_MARK -> 518;
			case com.jogamp.newt.event.KeyEvent.VK_EURO_SIGN -> 516;
			default -> {
				// F1 to F12 map onto the block starting at 112, so a code two above VK_F1 becomes
				// 114.
				if ((newtCode >= com.jogamp.newt.event.KeyEvent.VK_F1) && (newtCode <= com.jogamp.newt.event.KeyEvent.VK_F12))
					yield 112 + (newtCode - com.jogamp.newt.event.KeyEvent.VK_F1);
				// F13 to F24 start at 61440, so VK_F13 itself gives 61440.
				if ((newtCode >= com.jogamp.newt.event.KeyEvent.VK_F13) && (newtCode <= com.jogamp.newt.event.KeyEvent.VK_F24))
					yield 61440 + (newtCode - com.jogamp.newt.event.KeyEvent.VK_F13);
				// Numpad digits are offset from 96, so a code seven above VK_NUMPAD0 gives 103.
				if ((newtCode >= com.jogamp.newt.event.KeyEvent.VK_NUMPAD0) && (newtCode <= com.jogamp.newt.event.KeyEvent.VK_NUMPAD9))
					yield 96 + (newtCode - com.jogamp.newt.event.KeyEvent.VK_NUMPAD0);
				// Any other code passes through unchanged, relying on the codes shared by both
				// schemes. The short is widened to int.
				yield newtCode;
			}
		};
	}
}
