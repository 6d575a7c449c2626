package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * The widgets of a window: the contents, dialogs over them (the last one alone gets the input), a
 * popup over those and a tooltip on top. Input from the window's component is queued and handed
 * to the widgets in update, on the GL thread, in UI pixels with y up; current() is this UI while
 * it updates or renders.
 */
public class UI {
	/** Pixels per design pixel: the screen's dots per inch over 96, at least 1. */
	public static final float SCALE = screenScale();

	private static final ThreadLocal<UI> CURRENT = new ThreadLocal<>();

	/** Bit 1 is set once a menu popup opened during the click being handed out; it is cleared before each release. */
	public int flag;

	private final Theme theme;
	private final AssetManager assets;
	private final SpriteRenderer spriteRenderer;
	private UiListener uiListener;
	private final Viewport viewport = new Viewport();
	private final Array<InputEvent> events = new Array<>();
	private final Array<Widget> dialogs = new Array<>();
	private Widget contents;
	private Widget focus;
	private Widget popup;
	private Widget tooltip;
	private int mouseX, mouseY;

	public UI(final Theme theme, final AssetManager assets) {
		this.theme = theme;
		this.assets = assets;
		this.spriteRenderer = new SpriteRenderer(this);
	}

	public static AssetManager createAssets() {
		return new AssetManager();
	}

	/** The UI updating or rendering on this thread, or null. */
	public static UI current() {
		return CURRENT.get();
	}

	public static int scale(final int pixels) {
		return Math.round(pixels * SCALE);
	}

	private static float screenScale() {
		try {
			return GraphicsEnvironment.isHeadless() ? 1 : Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 96f);
		}
		catch (final Throwable t) {
			return 1;
		}
	}

	public final Theme getTheme() {
		return this.theme;
	}

	public final AssetManager getAssets() {
		return this.assets;
	}

	public final SpriteRenderer getSpriteRenderer() {
		return this.spriteRenderer;
	}

	public final UiListener getUiListener() {
		return this.uiListener;
	}

	public final void setUiListener(final UiListener uiListener) {
		this.uiListener = uiListener;
	}

	/** The area of the last update, in UI pixels. */
	public final Viewport getViewport() {
		return this.viewport;
	}

	public final void setContents(final Widget contents) {
		this.contents = contents;
	}

	public final Widget getFocus() {
		return this.focus;
	}

	public final boolean hasFocus(final Widget widget) {
		return widget != null && this.focus == widget;
	}

	/** The widgets losing and gaining the focus are told on their next focus sync. */
	public final void setFocus(final Widget widget) {
		final Widget old = this.focus;
		if (old != widget) {
			this.focus = widget;
			if (old != null) {
				old.refreshFocus();
			}
			if (widget != null) {
				widget.refreshFocus();
			}
		}
	}

	public final Widget getPopup() {
		return this.popup;
	}

	public final void setPopup(final Widget popup) {
		this.popup = popup;
	}

	/** Widgets set it on each update while the mouse is over them. */
	public final void setTooltip(final Widget tooltip) {
		this.tooltip = tooltip;
	}

	/** A dialog covers the whole UI area. */
	public final void addDialog(final Widget dialog) {
		this.dialogs.add(dialog);
	}

	public final void closeAllDialogs() {
		this.dialogs.clear();
	}

	public final void performAction(final Widget widget, final InputEvent event, final String command) {
		widget.uiFireAction(this, event, command);
	}

	/** Queues the component's key and mouse events for the next update. */
	public final void registerListeners(final IComponent component) {
		final Listener l = new Listener();
		component.addKeyListener(l);
		component.addMouseListener(l);
		component.addMouseMotionListener(l);
		component.addMouseWheelListener(l);
	}

	/** Hands out the queued input, then updates the contents, the dialogs, the popup and the tooltip. */
	public void update(final ISceneTarget target, final Viewport viewport, final long timePassedMs) {
		final UI previous = CURRENT.get();
		CURRENT.set(this);
		try {
			this.viewport.set(viewport);
			final IComponent component = target != null ? target.getComponent() : null;
			dispatchEvents(component != null ? component.getSize().height : viewport.height);
			this.tooltip = null;
			if (this.contents != null) {
				this.contents.update(this, timePassedMs);
			}
			for (final Widget d : this.dialogs.toArray(new Widget[0])) {
				d.forceSize(viewport.width, viewport.height);
				d.setLocation(viewport.x, viewport.y);
				d.update(this, timePassedMs);
			}
			if (this.popup != null && !this.popup.isVisible()) {
				this.popup = null;
			}
			if (this.popup != null) {
				this.popup.update(this, timePassedMs);
			}
			if (this.tooltip != null) {
				this.tooltip.setVisible(true);
				this.tooltip.setLocationAndAnchorInViewport(this.mouseX, this.mouseY, Anchor.BotLeft, null, this.viewport);
				this.tooltip.update(this, timePassedMs);
			}
		}
		finally {
			CURRENT.set(previous);
		}
	}

	public void render(final IGLApi glApi, final Viewport viewport) {
		final UI previous = CURRENT.get();
		CURRENT.set(this);
		this.spriteRenderer.start(glApi, viewport);
		try {
			if (this.contents != null) {
				this.contents.render(this);
			}
			for (final Widget d : this.dialogs.toArray(new Widget[0])) {
				d.render(this);
			}
			if (this.popup != null) {
				this.popup.render(this);
			}
			if (this.tooltip != null) {
				this.tooltip.render(this);
			}
		}
		finally {
			this.spriteRenderer.end();
			CURRENT.set(previous);
		}
	}

	/** The widget that takes the input besides the popup: the last dialog, else the contents. */
	private Widget top() {
		return this.dialogs.isEmpty() ? this.contents : this.dialogs.get(this.dialogs.size() - 1);
	}

	private void dispatchEvents(final int componentHeight) {
		final InputEvent[] pending;
		synchronized (this.events) {
			pending = this.events.toArray(new InputEvent[0]);
			this.events.clear();
		}
		for (final InputEvent e : pending) {
			if (e instanceof KeyEvent) {
				dispatchKey((KeyEvent) e);
			}
			else {
				dispatchMouse(toUi((MouseEvent) e, componentHeight));
			}
		}
	}

	/** Component events count y downwards from the top. */
	private static MouseEvent toUi(final MouseEvent e, final int componentHeight) {
		final int y = componentHeight - 1 - e.getY();
		if (e instanceof MouseWheelEvent) {
			return new MouseWheelEvent(e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), y, e.getClickCount(),
					e.getButton(), 0, 0, ((MouseWheelEvent) e).getWheelRotation());
		}
		return new MouseEvent(e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), y, e.getClickCount(), e.getButton());
	}

	/** Tab moves the focus on (Shift+Tab back) when no widget took the key. */
	private void dispatchKey(final KeyEvent e) {
		final Widget top = top();
		final Widget popup = this.popup;
		boolean consumed = popup != null && (e.getID() == 401 ? popup.keyPressed(this, e) : popup.keyReleased(this, e));
		if (!consumed && top != null) {
			consumed = e.getID() == 401 ? top.keyPressed(this, e) : e.getID() == 402 && top.keyReleased(this, e);
		}
		if (!consumed && e.getID() == 401 && e.getKeyCode() == 9 && top != null) {
			Widget next = this.focus != null ? this.focus.focusTraversal(e.isShiftDown()) : null;
			if (next == null) {
				next = top.focusTraversal(e.isShiftDown());
			}
			if (next != null) {
				setFocus(next);
			}
		}
	}

	/** A press outside the popup hides it. Clicks are made by the widgets from presses and releases. */
	private void dispatchMouse(final MouseEvent e) {
		this.mouseX = e.getX();
		this.mouseY = e.getY();
		final Widget top = top();
		final Widget popup = this.popup != null && this.popup.isVisible() ? this.popup : null;
		switch (e.getID()) {
			case 501: // pressed
				if (popup != null && popup.isOver(e.getX(), e.getY())) {
					popup.mousePressed(this, e);
					return;
				}
				if (popup != null) {
					popup.setVisible(false);
				}
				if (top != null) {
					top.mousePressed(this, e);
				}
			break;
			case 502: // released
				this.flag = 0;
				if (popup != null) {
					popup.mouseReleased(this, e);
				}
				if (top != null) {
					top.mouseReleased(this, e);
				}
			break;
			case 503: // moved
			case 506: // dragged
			case 505: { // exited: no widget is under the mouse any more
				final MouseEvent m = e.getID() != 505 ? e
						: new MouseEvent(e.getSource(), 503, e.getWhen(), e.getModifiersEx(), Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
				boolean consumed = false;
				for (final Widget w : new Widget[] {popup, top}) {
					if (w != null) {
						consumed = m.getID() == 506 ? w.mouseDragged(this, m, consumed) : w.mouseMoved(this, m, consumed);
					}
				}
			}
			break;
			case 507: // wheel
				if (popup != null && popup.isOver(e.getX(), e.getY())) {
					popup.mouseWheelMoved(this, (MouseWheelEvent) e);
				}
				else if (top != null) {
					top.mouseWheelMoved(this, (MouseWheelEvent) e);
				}
			break;
			default:
			break;
		}
	}

	private final class Listener implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
		private boolean queue(final InputEvent e) {
			synchronized (UI.this.events) {
				UI.this.events.add(e);
			}
			return false;
		}

		@Override
		public boolean keyPressed(final KeyEvent e) {
			return queue(e);
		}

		@Override
		public boolean keyReleased(final KeyEvent e) {
			return queue(e);
		}

		/** Widgets make their own typed events from releases. */
		@Override
		public boolean keyTyped(final KeyEvent e) {
			return false;
		}

		@Override
		public boolean mouseClicked(final MouseEvent e) {
			return false;
		}

		@Override
		public boolean mousePressed(final MouseEvent e) {
			return queue(e);
		}

		@Override
		public boolean mouseReleased(final MouseEvent e) {
			return queue(e);
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			queue(e);
		}

		@Override
		public boolean mouseMoved(final MouseEvent e) {
			return queue(e);
		}

		@Override
		public boolean mouseDragged(final MouseEvent e) {
			return queue(e);
		}

		@Override
		public boolean mouseWheelMoved(final MouseWheelEvent e) {
			return queue(e);
		}
	}
}
