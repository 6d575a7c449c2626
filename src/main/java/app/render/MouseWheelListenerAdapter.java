package app.render;

import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.scene.IComponent;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;

/**
 * Forwards NEWT vertical wheel events to an engine listener as AWT-coded events (507). NEWT's
 * rotation is positive away from the user, AWT's wheel rotation the other way round; a part of a
 * notch counts as one.
 */
public final class MouseWheelListenerAdapter extends MouseAdapter {
	private final MouseWheelListener listener;
	private final IComponent component;
	
	public MouseWheelListenerAdapter(final MouseWheelListener listener, final IComponent component) {
		this.listener = listener;
		this.component = component;
	}
	
	@Override
	public void mouseWheelMoved(final MouseEvent e) {
		final float rotation = e.getRotation()[1];
		if (rotation == 0.0f)
			return;
		final int steps = Math.max(1, Math.round(Math.abs(rotation)));
		this.listener.mouseWheelMoved(new MouseWheelEvent(this.component, 507, e.getWhen(), MouseListenerAdapter.toModifiers(e),
				e.getX(), e.getY(), 0, e.getButton(), 0, 0, (rotation > 0.0f) ? -steps : steps));
	}
}
