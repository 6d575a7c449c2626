package app.render;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.MouseAdapter;

/**
 * Forwards NEWT button, enter and exit events to an engine listener as AWT-coded mouse events
 * (ids 500-505) whose source is the component.
 */
public final class MouseListenerAdapter extends MouseAdapter {
	private final MouseListener listener;
	private final IComponent component;
	
	public MouseListenerAdapter(final MouseListener listener, final IComponent component) {
		this.listener = listener;
		this.component = component;
	}
	
	@Override
	public void mouseClicked(final com.jogamp.newt.event.MouseEvent e) {
		this.listener.mouseClicked(toMouseEvent(this.component, e, 500));
	}
	
	@Override
	public void mousePressed(final com.jogamp.newt.event.MouseEvent e) {
		this.listener.mousePressed(toMouseEvent(this.component, e, 501));
	}
	
	@Override
	public void mouseReleased(final com.jogamp.newt.event.MouseEvent e) {
		this.listener.mouseReleased(toMouseEvent(this.component, e, 502));
	}
	
	@Override
	public void mouseEntered(final com.jogamp.newt.event.MouseEvent e) {
		this.listener.mouseEntered(toMouseEvent(this.component, e, 504));
	}
	
	@Override
	public void mouseExited(final com.jogamp.newt.event.MouseEvent e) {
		this.listener.mouseExited(toMouseEvent(this.component, e, 505));
	}
	
	/**
	 * NEWT buttons 1-3 are numbered as in AWT (left, middle, right).
	 */
	static MouseEvent toMouseEvent(final IComponent component, final com.jogamp.newt.event.MouseEvent e, final int id) {
		return new MouseEvent(component, id, e.getWhen(), toModifiers(e), e.getX(), e.getY(), e.getClickCount(), e.getButton());
	}
	
	/**
	 * NEWT modifier bits as AWT extended masks: shift 0x40, ctrl 0x80, meta 0x100, alt 0x200,
	 * buttons 1-3 0x400, 0x800, 0x1000.
	 */
	static int toModifiers(final InputEvent e) {
		int modifiers = 0;
		if (e.isShiftDown())
			modifiers |= 0x40;
		if (e.isControlDown())
			modifiers |= 0x80;
		if (e.isMetaDown())
			modifiers |= 0x100;
		if (e.isAltDown())
			modifiers |= 0x200;
		if (e.isButtonDown(1))
			modifiers |= 0x400;
		if (e.isButtonDown(2))
			modifiers |= 0x800;
		if (e.isButtonDown(3))
			modifiers |= 0x1000;
		return modifiers;
	}
}
