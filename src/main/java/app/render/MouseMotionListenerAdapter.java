/*
 * Turns NEWT move and drag callbacks into engine events, reusing MouseListenerAdapter's conversion
 * so the given component is the source and modifiers use the same AWT-style bits.
 */
package app.render;

import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;

/**
 * Forwards NEWT move and drag events to an engine listener as AWT-coded events (503, 506).
 */
public final class MouseMotionListenerAdapter extends MouseAdapter {
	private final MouseMotionListener listener;
	private final IComponent component;
	
	public MouseMotionListenerAdapter(final MouseMotionListener listener, final IComponent component) {
		this.listener = listener;
		this.component = component;
	}
	
	@Override
	public void mouseMoved(final MouseEvent e) {
		this.listener.mouseMoved(MouseListenerAdapter.toMouseEvent(this.component, e, 503));
	}
	
	@Override
	public void mouseDragged(final MouseEvent e) {
		// Drags get id 506 instead of 503, and their modifiers include the held button, e.g. 0x400
		// for button 1.
		this.listener.mouseDragged(MouseListenerAdapter.toMouseEvent(this.component, e, 506));
	}
}
