package app.render;

import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.scene.IComponent;

import java.util.Arrays;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public final class InputPoller {
    private final IComponent component;
    
    private final int[] keyCodeMap;
    
    private char[] keyChars;
    private boolean[] keyDown;
    private long[] keyRepeatDeadline;
    
    private boolean[] mouseButtonDown;
    
    // click tracking
    private int lastClickButton;
    private int lastClickX;
    private int lastClickY;
    private long clickDeadline;
    
    private int wheelRemainder;
    private int lastMouseX;
    private int lastMouseY;
    
    public InputPoller(final IComponent component) {
        this.component = component;
        
        // maps LWJGL key codes to the key codes carried by KeyEvent
        final int[] keyCodeMap = new int[256];
        keyCodeMap[Keyboard.KEY_ESCAPE] = 27;
        keyCodeMap[Keyboard.KEY_1] = 49;
        keyCodeMap[Keyboard.KEY_2] = 50;
        keyCodeMap[Keyboard.KEY_3] = 51;
        keyCodeMap[Keyboard.KEY_4] = 52;
        keyCodeMap[Keyboard.KEY_5] = 53;
        keyCodeMap[Keyboard.KEY_6] = 54;
        keyCodeMap[Keyboard.KEY_7] = 55;
        keyCodeMap[Keyboard.KEY_8] = 56;
        keyCodeMap[Keyboard.KEY_9] = 57;
        keyCodeMap[Keyboard.KEY_0] = 48;
        keyCodeMap[Keyboard.KEY_MINUS] = 45;
        keyCodeMap[Keyboard.KEY_EQUALS] = 61;
        keyCodeMap[Keyboard.KEY_BACK] = 8;
        keyCodeMap[Keyboard.KEY_TAB] = 9;
        keyCodeMap[Keyboard.KEY_Q] = 81;
        keyCodeMap[Keyboard.KEY_W] = 87;
        keyCodeMap[Keyboard.KEY_E] = 69;
        keyCodeMap[Keyboard.KEY_R] = 82;
        keyCodeMap[Keyboard.KEY_T] = 84;
        keyCodeMap[Keyboard.KEY_Y] = 89;
        keyCodeMap[Keyboard.KEY_U] = 85;
        keyCodeMap[Keyboard.KEY_I] = 73;
        keyCodeMap[Keyboard.KEY_O] = 79;
        keyCodeMap[Keyboard.KEY_P] = 80;
        keyCodeMap[Keyboard.KEY_LBRACKET] = 91;
        keyCodeMap[Keyboard.KEY_RBRACKET] = 93;
        keyCodeMap[Keyboard.KEY_RETURN] = 10;
        keyCodeMap[Keyboard.KEY_LCONTROL] = 17;
        keyCodeMap[Keyboard.KEY_A] = 65;
        keyCodeMap[Keyboard.KEY_S] = 83;
        keyCodeMap[Keyboard.KEY_D] = 68;
        keyCodeMap[Keyboard.KEY_F] = 70;
        keyCodeMap[Keyboard.KEY_G] = 71;
        keyCodeMap[Keyboard.KEY_H] = 72;
        keyCodeMap[Keyboard.KEY_J] = 74;
        keyCodeMap[Keyboard.KEY_K] = 75;
        keyCodeMap[Keyboard.KEY_L] = 76;
        keyCodeMap[Keyboard.KEY_SEMICOLON] = 59;
        keyCodeMap[Keyboard.KEY_LSHIFT] = 16;
        keyCodeMap[Keyboard.KEY_BACKSLASH] = 92;
        keyCodeMap[Keyboard.KEY_Z] = 90;
        keyCodeMap[Keyboard.KEY_X] = 88;
        keyCodeMap[Keyboard.KEY_C] = 67;
        keyCodeMap[Keyboard.KEY_V] = 86;
        keyCodeMap[Keyboard.KEY_B] = 66;
        keyCodeMap[Keyboard.KEY_N] = 78;
        keyCodeMap[Keyboard.KEY_M] = 77;
        keyCodeMap[Keyboard.KEY_COMMA] = 44;
        keyCodeMap[Keyboard.KEY_PERIOD] = 46;
        keyCodeMap[Keyboard.KEY_SLASH] = 47;
        keyCodeMap[Keyboard.KEY_RSHIFT] = 16;
        keyCodeMap[Keyboard.KEY_MULTIPLY] = 106;
        keyCodeMap[Keyboard.KEY_LMENU] = 18;
        keyCodeMap[Keyboard.KEY_SPACE] = 32;
        keyCodeMap[Keyboard.KEY_CAPITAL] = 20;
        keyCodeMap[Keyboard.KEY_F1] = 112;
        keyCodeMap[Keyboard.KEY_F2] = 113;
        keyCodeMap[Keyboard.KEY_F3] = 114;
        keyCodeMap[Keyboard.KEY_F4] = 115;
        keyCodeMap[Keyboard.KEY_F5] = 116;
        keyCodeMap[Keyboard.KEY_F6] = 117;
        keyCodeMap[Keyboard.KEY_F7] = 118;
        keyCodeMap[Keyboard.KEY_F8] = 119;
        keyCodeMap[Keyboard.KEY_F9] = 120;
        keyCodeMap[Keyboard.KEY_F10] = 121;
        keyCodeMap[Keyboard.KEY_NUMLOCK] = 144;
        keyCodeMap[Keyboard.KEY_SCROLL] = 145;
        keyCodeMap[Keyboard.KEY_NUMPAD7] = 103;
        keyCodeMap[Keyboard.KEY_NUMPAD8] = 104;
        keyCodeMap[Keyboard.KEY_NUMPAD9] = 105;
        keyCodeMap[Keyboard.KEY_SUBTRACT] = 109;
        keyCodeMap[Keyboard.KEY_NUMPAD4] = 100;
        keyCodeMap[Keyboard.KEY_NUMPAD5] = 101;
        keyCodeMap[Keyboard.KEY_NUMPAD6] = 102;
        keyCodeMap[Keyboard.KEY_ADD] = 107;
        keyCodeMap[Keyboard.KEY_NUMPAD1] = 97;
        keyCodeMap[Keyboard.KEY_NUMPAD2] = 98;
        keyCodeMap[Keyboard.KEY_NUMPAD3] = 99;
        keyCodeMap[Keyboard.KEY_NUMPAD0] = 96;
        keyCodeMap[Keyboard.KEY_DECIMAL] = 110;
        keyCodeMap[Keyboard.KEY_F11] = 122;
        keyCodeMap[Keyboard.KEY_F12] = 123;
        keyCodeMap[Keyboard.KEY_NUMPADEQUALS] = 61;
        keyCodeMap[Keyboard.KEY_CIRCUMFLEX] = 514;
        keyCodeMap[Keyboard.KEY_AT] = 512;
        keyCodeMap[Keyboard.KEY_COLON] = 513;
        keyCodeMap[Keyboard.KEY_UNDERLINE] = 523;
        keyCodeMap[Keyboard.KEY_NUMPADENTER] = 10;
        keyCodeMap[Keyboard.KEY_RCONTROL] = 17;
        keyCodeMap[Keyboard.KEY_NUMPADCOMMA] = 44;
        keyCodeMap[Keyboard.KEY_DIVIDE] = 111;
        keyCodeMap[Keyboard.KEY_RMENU] = 18;
        keyCodeMap[Keyboard.KEY_PAUSE] = 19;
        keyCodeMap[Keyboard.KEY_HOME] = 36;
        keyCodeMap[Keyboard.KEY_UP] = 38;
        keyCodeMap[Keyboard.KEY_PRIOR] = 33;
        keyCodeMap[Keyboard.KEY_LEFT] = 37;
        keyCodeMap[Keyboard.KEY_RIGHT] = 39;
        keyCodeMap[Keyboard.KEY_END] = 35;
        keyCodeMap[Keyboard.KEY_DOWN] = 40;
        keyCodeMap[Keyboard.KEY_NEXT] = 34;
        keyCodeMap[Keyboard.KEY_INSERT] = 155;
        keyCodeMap[Keyboard.KEY_DELETE] = 127;
        keyCodeMap[Keyboard.KEY_LMETA] = 157;
        keyCodeMap[Keyboard.KEY_RMETA] = 157;
        this.keyCodeMap = keyCodeMap;
    }
    
    public final void poll(final boolean discard) {
        if (mouseButtonDown == null) {
            keyChars = new char[256];
            keyDown = new boolean[256];
            keyRepeatDeadline = new long[256];
            mouseButtonDown = new boolean[Mouse.getButtonCount()];
            lastClickX = -1;
            lastClickY = -1;
        }
        final boolean active = Display.isActive();
        if (discard || (!active)) {
            Arrays.fill(keyDown, false);
            Arrays.fill(mouseButtonDown, false);
        }
        if (discard) {
            while (Keyboard.next()) {}
            while (Mouse.next()) {}
            return;
        }
        if ((clickDeadline != 0L) && (System.currentTimeMillis() > clickDeadline)) {
            clickDeadline = 0L;
        }
        while (Keyboard.next()) {
            final int key = Keyboard.getEventKey();
            final int keyCode = keyCodeMap[key];
            final char keyChar;
            // '\uffff' marks a key without a character
            final char keyChar2 = (keyChar = Keyboard.getEventCharacter()) != '\u0000' ? keyChar : '\uffff';
            final long now = System.currentTimeMillis();
            if (Keyboard.getEventKeyState()) {
                keyChars[key] = keyChar2;
                keyDown[key] = true;
                keyRepeatDeadline[key] = (now + 500L);
                dispatchEvent(new KeyEvent(component, 401, now, getModifiers(), keyCode, keyChar2));
                if (keyChar2 != '\uffff') {
                    dispatchEvent(new KeyEvent(component, 400, System.currentTimeMillis(), getModifiers(), keyCode, keyChar2));
                }
            } else {
                keyRepeatDeadline[key] = 0L;
                dispatchEvent(new KeyEvent(component, 402, now, getModifiers(), keyCode, keyChar2));
            }
        }
        final int height = component.getSize().height - 1;
        while (Mouse.next()) {
            final int x = Mouse.getEventX();
            final int y = height - Mouse.getEventY();
            final int eventButton = Mouse.getEventButton();
            final int button;
            switch (eventButton) {
                case 0: {
                    button = 1;
                    break;
                }
                case 1: {
                    button = 3;
                    break;
                }
                case 2: {
                    button = 2;
                    break;
                }
                default: {
                    button = 0;
                    break;
                }
            }
            final int button2 = button;
            if (eventButton >= 0) {
                if (button2 != 0) {
                    final long now = System.currentTimeMillis();
                    if (Mouse.getEventButtonState()) {
                        mouseButtonDown[eventButton] = true;
                        lastClickX = x;
                        lastClickY = y;
                        dispatchEvent(new MouseEvent(component, 501, now, getModifiers(), x, y, 1, button2));
                    } else {
                        mouseButtonDown[eventButton] = false;
                        int clickCount = 1;
                        boolean generateClick = false;
                        final int dx = lastClickX - x;
                        final int dy = lastClickY - y;
                        final int distanceSq = dx * dx + dy * dy;
                        if ((lastClickX != -1) && (lastClickY != -1) && (distanceSq <= MouseEvent.CLICK_TOLERANCE)) {
                            if (clickDeadline == 0L || lastClickButton != button2) {
                                generateClick = true;
                                lastClickButton = button2;
                                clickDeadline = now + MouseEvent.DOUBLE_CLICK_DELAY;
                            } else if ((lastClickButton == button2) && (now < clickDeadline)) {
                                generateClick = true;
                                clickCount = 2;
                                clickDeadline = 0L;
                            }
                            lastClickX = -1;
                            lastClickY = -1;
                        }
                        dispatchEvent(new MouseEvent(component, 502, now, getModifiers(), x, y, clickCount, button2));
                        if (generateClick) {
                            dispatchEvent(new MouseEvent(component, 500, System.currentTimeMillis(), getModifiers(), x, y, clickCount, button2));
                        }
                    }
                }
            } else {
                if (Mouse.isGrabbed() && active && ((Mouse.getEventDX() != 0) || (Mouse.getEventDY() != 0))) {
                    final int held = mouseButtonDown[0] ? 1 : mouseButtonDown[1] ? 3 : 0;
                    final int id = (held != 0) ? 506 : 503;
                    final long now = System.currentTimeMillis();
                    dispatchEvent(new MouseEvent(component, id, now, getModifiers(), x, y, 0, held));
                }
                wheelRemainder -= Mouse.getEventDWheel();
                final int wheelSteps = wheelRemainder / 120;
                wheelRemainder %= 120;
                if (wheelSteps != 0) {
                    dispatchEvent(new MouseWheelEvent(component, 507, System.currentTimeMillis(), getModifiers(), x, y, 0, button2, 0, 0, wheelSteps));
                }
            }
        }
        final int mouseX = Mouse.getX();
        final int mouseY = height - Mouse.getY();
        if (active && (!Mouse.isGrabbed()) && ((lastMouseX != mouseX) || (lastMouseY != mouseY))) {
            final int button3 = mouseButtonDown[0] ? 1 : mouseButtonDown[1] ? 3 : 0;
            final int id = (button3 != 0) ? 506 : 503;
            dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), getModifiers(), mouseX, mouseY, 0, button3));
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        for (int i = 0; i < keyDown.length; i++) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (keyDown[i]) {
                if ((keyRepeatDeadline[i] != 0L) && (currentTimeMillis > keyRepeatDeadline[i])) {
                    keyRepeatDeadline[i] = currentTimeMillis + 31L;
                    dispatchEvent(new KeyEvent(component, 401, currentTimeMillis, getModifiers(), keyCodeMap[i], keyChars[i]));
                }
            }
        }
    }
    
    private void dispatchEvent(final InputEvent event) {
        if (event instanceof KeyEvent) {
            final KeyEvent ke = (KeyEvent)event;
            switch (ke.getID()) {
                case 400: { // typed
                    for (final KeyListener keyListener : component.getKeyListeners()) {
                        keyListener.keyTyped(ke);
                    }
                    break;
                }
                case 401: { // pressed
                    for (final KeyListener keyListener : component.getKeyListeners()) {
                        keyListener.keyPressed(ke);
                    }
                    break;
                }
                case 402: { // released
                    for (final KeyListener keyListener : component.getKeyListeners()) {
                        keyListener.keyReleased(ke);
                    }
                    break;
                }
            }
        } else if (event instanceof MouseWheelEvent) {
            final MouseWheelEvent mwe = (MouseWheelEvent)event;
            switch (mwe.getID()) {
                case 507: { // wheel
                    for (final MouseWheelListener mouseWheelListener : component.getMouseWheelListeners()) {
                        mouseWheelListener.mouseWheelMoved(mwe);
                    }
                    break;
                }
            }
        } else if (event instanceof MouseEvent) {
            final MouseEvent me = (MouseEvent)event;
            switch (me.getID()) {
                case 504: { // entered
                    for (final MouseListener mouseListener : component.getMouseListeners()) {
                        mouseListener.mouseEntered(me);
                    }
                    break;
                }
                case 505: { // exited
                    for (final MouseListener mouseListener : component.getMouseListeners()) {
                        mouseListener.mouseExited(me);
                    }
                    break;
                }
                case 500: { // clicked
                    for (final MouseListener mouseListener : component.getMouseListeners()) {
                        mouseListener.mouseClicked(me);
                    }
                    break;
                }
                case 501: { // pressed
                    for (final MouseListener mouseListener : component.getMouseListeners()) {
                        mouseListener.mousePressed(me);
                    }
                    break;
                }
                case 502: { // released
                    for (final MouseListener mouseListener : component.getMouseListeners()) {
                        mouseListener.mouseReleased(me);
                    }
                    break;
                }
                case 503: { // moved
                    for (final MouseMotionListener mouseMotionListener : component.getMouseMotionListeners()) {
                        mouseMotionListener.mouseMoved(me);
                    }
                    break;
                }
                case 506: { // dragged
                    for (final MouseMotionListener mouseMotionListener : component.getMouseMotionListeners()) {
                        mouseMotionListener.mouseDragged(me);
                    }
                    break;
                }
            }
        }
    }
    
    private static final int getModifiers() {
        int modifiers = 0;
        if (Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU)) {
            modifiers |= 0x200;
        }
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
            modifiers |= 0x80;
        }
        if (Keyboard.isKeyDown(Keyboard.KEY_LMETA) || Keyboard.isKeyDown(Keyboard.KEY_RMETA)) {
            modifiers |= 0x100;
        }
        if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
            modifiers |= 0x40;
        }
        if (Mouse.isButtonDown(0)) {
            modifiers |= 0x400;
        }
        if (Mouse.isButtonDown(1)) {
            modifiers |= 0x800;
        }
        if (Mouse.isButtonDown(2)) {
            modifiers |= 0x1000;
        }
        return modifiers;
    }
}
