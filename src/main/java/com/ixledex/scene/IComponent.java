package com.ixledex.scene;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The surface a scene is drawn on, as input sees it: its place and size, its focus and the
 * listeners that get its keyboard, mouse and focus events.
 */
public interface IComponent {
	Object getAwtCanvas();
	
	Point getLocation();
	
	Size getSize();
	
	void setSize(int width, int height);
	
	void requestFocus();
	
	void addKeyListener(KeyListener keyListener);
	
	void removeKeyListener(KeyListener keyListener);
	
	Iterable<KeyListener> getKeyListeners();
	
	void addMouseListener(MouseListener mouseListener);
	
	void removeMouseListener(MouseListener mouseListener);
	
	Iterable<MouseListener> getMouseListeners();
	
	void addMouseMotionListener(MouseMotionListener mouseMotionListener);
	
	void removeMouseMotionListener(MouseMotionListener mouseMotionListener);
	
	Iterable<MouseMotionListener> getMouseMotionListeners();
	
	void addMouseWheelListener(MouseWheelListener mouseWheelListener);
	
	void removeMouseWheelListener(MouseWheelListener mouseWheelListener);
	
	Iterable<MouseWheelListener> getMouseWheelListeners();
	
	void addFocusListener(FocusListener focusListener);
	
	void removeFocusListener(FocusListener focusListener);
	
	Iterable<FocusListener> getFocusListeners();
}
