package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.Size;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

/**
 * A widget holding others. Without a layout they keep their own location and size; with one, the
 * layout sizes and places them whenever this panel is resized. Children are updated and drawn in the
 * order they were added, so later ones lie over earlier ones and get mouse events first. A press,
 * release or click reaches this panel too, after its children, so a panel also hears the clicks on
 * what it holds. Widgets may be added or removed from any thread.
 */
public class Panel extends Widget {
	private final Array<Widget> widgets = new Array<>();
	private ILayout layout;

	public boolean add(final Widget widget) {
		return insert(widget, -1);
	}

	/** A negative index adds at the end. The widget first leaves its former panel. */
	public boolean insert(final Widget widget, final int index) {
		final Panel former = widget.getParent();
		if (former != null) {
			former.remove(widget);
		}
		synchronized (this.widgets) {
			if (index < 0 || index >= this.widgets.size()) {
				this.widgets.add(widget);
			}
			else {
				this.widgets.add(index, widget);
			}
		}
		widget.setParent(this);
		notifyEventDelay(NotifyEvent.resizeSync);
		return true;
	}

	public boolean remove(final Widget widget) {
		final boolean removed;
		synchronized (this.widgets) {
			removed = this.widgets.remove(widget);
		}
		if (removed) {
			widget.setParent(null);
			notifyEventDelay(NotifyEvent.resizeSync);
		}
		return removed;
	}

	public void removeAll() {
		for (final Widget w : getWidgets()) {
			remove(w);
		}
	}

	public final int getNumWidgets() {
		return this.widgets.size();
	}

	public final Widget getWidget(final int index) {
		synchronized (this.widgets) {
			return this.widgets.get(index);
		}
	}

	/** A copy of the children, safe to walk while others are added or removed. */
	final Widget[] getWidgets() {
		synchronized (this.widgets) {
			return this.widgets.toArray(new Widget[this.widgets.size()]);
		}
	}

	public void setLayout(final ILayout layout) {
		this.layout = layout;
		notifyEventDelay(NotifyEvent.resizeSync);
	}

	public final ILayout getLayout() {
		return this.layout;
	}

	@Override
	public void update(final UI ui, final long time) {
		super.update(ui, time);
		if (isVisibleHerited()) {
			for (final Widget w : getWidgets()) {
				w.update(ui, time);
			}
		}
	}

	@Override
	protected void renderGL(final UI ui) {
		super.renderGL(ui);
		for (final Widget w : getWidgets()) {
			w.render(ui);
		}
	}

	@Override
	protected void notifyEvent(final NotifyEvent event) {
		super.notifyEvent(event);
		switch (event) {
			case resizeSync:
			case resized:
				if (this.layout != null) {
					this.layout.layout(this);
				}
			break;
			case moved:
				for (final Widget w : getWidgets()) {
					w.notifyEvent(NotifyEvent.moveSync);
				}
			break;
			case visibleSync:
			case enabledSync:
				for (final Widget w : getWidgets()) {
					w.notifyEvent(event);
				}
			break;
			default:
			break;
		}
	}

	@Override
	protected void updateMinViewport(final Viewport minViewport) {
		super.updateMinViewport(minViewport);
		if (this.layout != null) {
			final Size s = new Size();
			this.layout.getMinSize(this, s);
			minViewport.set(0, 0, Math.max(minViewport.width, s.width), Math.max(minViewport.height, s.height));
		}
	}

	/** The event the children get; a panel showing only part of them hides the point when it is outside that part. */
	protected MouseEvent toChildEvent(final MouseEvent event) {
		return event;
	}

	@Override
	public boolean mousePressed(final UI ui, final MouseEvent event) {
		if (!isVisibleAndEnabledHerited()) {
			return false;
		}
		final MouseEvent e = toChildEvent(event);
		final Widget[] ws = getWidgets();
		boolean result = false;
		for (int i = ws.length - 1; i >= 0 && !result; i--) {
			result = ws[i].mousePressed(ui, e);
		}
		return super.mousePressed(ui, event) | result;
	}

	/** Every child gets the release, so a widget pressed and dragged away still sees the press end. */
	@Override
	public boolean mouseReleased(final UI ui, final MouseEvent event) {
		boolean result = false;
		final Widget[] ws = getWidgets();
		for (int i = ws.length - 1; i >= 0; i--) {
			result |= ws[i].mouseReleased(ui, event);
		}
		return super.mouseReleased(ui, event) | result;
	}

	@Override
	public boolean mouseMoved(final UI ui, final MouseEvent event, boolean consumed) {
		final MouseEvent e = toChildEvent(event);
		final Widget[] ws = getWidgets();
		for (int i = ws.length - 1; i >= 0; i--) {
			consumed = ws[i].mouseMoved(ui, e, consumed);
		}
		return super.mouseMoved(ui, event, consumed);
	}

	@Override
	public boolean mouseDragged(final UI ui, final MouseEvent event, boolean consumed) {
		final MouseEvent e = toChildEvent(event);
		final Widget[] ws = getWidgets();
		for (int i = ws.length - 1; i >= 0; i--) {
			consumed = ws[i].mouseDragged(ui, e, consumed);
		}
		return super.mouseDragged(ui, event, consumed);
	}

	@Override
	public boolean mouseWheelMoved(final UI ui, final MouseWheelEvent event) {
		final Widget[] ws = getWidgets();
		for (int i = ws.length - 1; i >= 0; i--) {
			if (ws[i].mouseWheelMoved(ui, event)) {
				return true;
			}
		}
		return super.mouseWheelMoved(ui, event);
	}

	@Override
	public boolean keyPressed(final UI ui, final KeyEvent event) {
		for (final Widget w : getWidgets()) {
			if (w.keyPressed(ui, event)) {
				return true;
			}
		}
		return super.keyPressed(ui, event);
	}

	@Override
	public boolean keyReleased(final UI ui, final KeyEvent event) {
		for (final Widget w : getWidgets()) {
			if (w.keyReleased(ui, event)) {
				return true;
			}
		}
		return super.keyReleased(ui, event);
	}

	/** The next (or previous) focusable widget after child, looking into panels, then on in this panel's parent. */
	protected Widget focusableTraversal(final Widget child, final boolean previous) {
		final Widget[] ws = getWidgets();
		int i = indexOf(ws, child);
		if (i >= 0) {
			for (i += previous ? -1 : 1; i >= 0 && i < ws.length; i += previous ? -1 : 1) {
				final Widget found = focusableOrInside(ws[i], previous);
				if (found != null) {
					return found;
				}
			}
		}
		return focusableTraversalUp(previous);
	}

	@Override
	protected Widget focusableTraversalDown(final boolean previous) {
		final Widget[] ws = getWidgets();
		for (int k = 0; k < ws.length; k++) {
			final Widget found = focusableOrInside(ws[previous ? ws.length - 1 - k : k], previous);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Widget focusableOrInside(final Widget w, final boolean previous) {
		if (!w.isVisibleAndEnabledHerited()) {
			return null;
		}
		if (w.isFocusable() && !w.hasFocus()) {
			return w;
		}
		return w.focusableTraversalDown(previous);
	}

	private static int indexOf(final Widget[] ws, final Widget w) {
		for (int i = 0; i < ws.length; i++) {
			if (ws[i] == w) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public <W extends Widget> W find(final String name) {
		final W found = super.find(name);
		if (found != null) {
			return found;
		}
		for (final Widget w : getWidgets()) {
			final W inside = w.find(name);
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	@Override
	public boolean find(final Widget child) {
		if (super.find(child)) {
			return true;
		}
		for (final Widget w : getWidgets()) {
			if (w.find(child)) {
				return true;
			}
		}
		return false;
	}
}
