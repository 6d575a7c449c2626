/*
 * Wraps one AWT component as an engine IComponent: location, size and focus go straight to the
 * component. Each engine listener kind lives in its own copy-on-write list and is also registered
 * on the component through an AwtInterface adapter. An add reaches the component only when the
 * list accepted the listener. A removal searches the component's listeners only when the list held
 * it, and removes every one equal to it. The getters hand out the lists themselves.
 */
package com.ixledex.util.awt;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.IComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Engine view of an AWT component. Listeners are kept in lists of their own (read by pollers that
 * dispatch events themselves) and are also registered on the component through the
 * {@link AwtInterface} adapters. The component's add*Listener methods are called directly from
 * these methods, so a component can recognise (and refuse) registrations made by a wrapper.
 */
public class ComponentWrapper implements IComponent {
	private final Component component;
	/**
	 * Iterating a copy-on-write list walks a snapshot, so a poller dispatching events is not
	 * disturbed by listeners added or removed meanwhile.
	 */
	private final CopyOnWriteArrayList<KeyListener> keyListeners = new CopyOnWriteArrayList<KeyListener>();
	private final CopyOnWriteArrayList<MouseListener> mouseListeners = new CopyOnWriteArrayList<MouseListener>();
	private final CopyOnWriteArrayList<MouseMotionListener> mouseMotionListeners = new CopyOnWriteArrayList<MouseMotionListener>();
	private final CopyOnWriteArrayList<MouseWheelListener> mouseWheelListeners = new CopyOnWriteArrayList<MouseWheelListener>();
	private final CopyOnWriteArrayList<FocusListener> focusListeners = new CopyOnWriteArrayList<FocusListener>();
	
	public ComponentWrapper(final Component component) {
		this.component = component;
	}
	
	@Override
	public final Object getAwtCanvas() {
		return this.component;
	}
	
	/**
	 * On screen while the component is showing, in its parent otherwise.
	 */
	@Override
	public Point getLocation() {
		// getLocationOnScreen throws IllegalComponentStateException for a component that is not
		// showing, hence the isShowing check; the fallback is relative to the parent.
		final java.awt.Point p = this.component.isShowing() ? this.component.getLocationOnScreen() : this.component.getLocation();
		return new Point(p.x, p.y);
	}
	
	@Override
	public Size getSize() {
		// A new Size on each call, read from the component's current width and height.
		return new Size(this.component.getWidth(), this.component.getHeight());
	}
	
	/**
	 * Also the preferred size, so a layout packed afterwards keeps it.
	 */
	@Override
	public final void setSize(final int width, final int height) {
		this.component.setPreferredSize(new Dimension(width, height));
		this.component.setSize(width, height);
	}
	
	@Override
	public final void requestFocus() {
		this.component.requestFocus();
	}
	
	/*
	 * An adapter equals the engine listener it wraps, which is how removal finds it among the
	 * component's listeners. Each list refuses duplicates.
	 */
	
	@Override
	public final void addKeyListener(final KeyListener keyListener) {
		// addIfAbsent returns false for a listener already held, so the component never receives a
		// second adapter for the same listener.
		if (this.keyListeners.addIfAbsent(keyListener))
			this.component.addKeyListener(AwtInterface.unwrapKeyListener(this, keyListener));
	}
	
	@Override
	public final void removeKeyListener(final KeyListener keyListener) {
		// The search runs only when the list held the listener, and it removes every component
		// listener equal to it, not just the first.
		if (this.keyListeners.remove(keyListener))
			for (final java.awt.event.KeyListener l : this.component.getKeyListeners())
				if (l.equals(keyListener))
					this.component.removeKeyListener(l);
	}
	
	@Override
	public final Iterable<KeyListener> getKeyListeners() {
		// The live list, not a copy; iterating it gives a snapshot taken at that moment.
		return this.keyListeners;
	}
	
	@Override
	public final void addMouseListener(final MouseListener mouseListener) {
		// Same pairing as for key listeners: the adapter is registered only on a first add.
		if (this.mouseListeners.addIfAbsent(mouseListener))
			this.component.addMouseListener(AwtInterface.unwrapMouseListener(this, mouseListener));
	}
	
	@Override
	public final void removeMouseListener(final MouseListener mouseListener) {
		// The component is searched only when the list held the listener.
		if (this.mouseListeners.remove(mouseListener))
			for (final java.awt.event.MouseListener l : this.component.getMouseListeners())
				if (l.equals(mouseListener))
					this.component.removeMouseListener(l);
	}
	
	@Override
	public final Iterable<MouseListener> getMouseListeners() {
		return this.mouseListeners;
	}
	
	@Override
	public final void addMouseMotionListener(final MouseMotionListener mouseMotionListener) {
		// An adapter is registered only when the listener was not already in the list.
		if (this.mouseMotionListeners.addIfAbsent(mouseMotionListener))
			this.component.addMouseMotionListener(AwtInterface.unwrapMouseMotionListener(this, mouseMotionListener));
	}
	
	@Override
	public final void removeMouseMotionListener(final MouseMotionListener mouseMotionListener) {
		// Every matching component listener is removed, after a successful removal from the list.
		if (this.mouseMotionListeners.remove(mouseMotionListener))
			for (final java.awt.event.MouseMotionListener l : this.component.getMouseMotionListeners())
				if (l.equals(mouseMotionListener))
					this.component.removeMouseMotionListener(l);
	}
	
	@Override
	public final Iterable<MouseMotionListener> getMouseMotionListeners() {
		return this.mouseMotionListeners;
	}
	
	@Override
	public final void addMouseWheelListener(final MouseWheelListener mouseWheelListener) {
		// Wheel listeners follow the same rule: a duplicate add leaves the component untouched.
		if (this.mouseWheelListeners.addIfAbsent(mouseWheelListener))
			this.component.addMouseWheelListener(AwtInterface.unwrapMouseWheelListener(this, mouseWheelListener));
	}
	
	@Override
	public final void removeMouseWheelListener(final MouseWheelListener mouseWheelListener) {
		// Removal from the component depends on removal from the list succeeding first.
		if (this.mouseWheelListeners.remove(mouseWheelListener))
			for (final java.awt.event.MouseWheelListener l : this.component.getMouseWheelListeners())
				if (l.equals(mouseWheelListener))
					this.component.removeMouseWheelListener(l);
	}
	
	@Override
	public final Iterable<MouseWheelListener> getMouseWheelListeners() {
		return this.mouseWheelListeners;
	}
	
	@Override
	public final void addFocusListener(final FocusListener focusListener) {
		// Focus adapters are registered once per distinct listener.
		if (this.focusListeners.addIfAbsent(focusListener))
			this.component.addFocusListener(AwtInterface.unwrapFocusListener(this, focusListener));
	}
	
	@Override
	public final void removeFocusListener(final FocusListener focusListener) {
		// Nothing on the component changes for a listener this wrapper does not hold.
		if (this.focusListeners.remove(focusListener))
			for (final java.awt.event.FocusListener l : this.component.getFocusListeners())
				if (l.equals(focusListener))
					this.component.removeFocusListener(l);
	}
	
	@Override
	public final Iterable<FocusListener> getFocusListeners() {
		// Returns the list itself, as with the other listener getters.
		return this.focusListeners;
	}
}
