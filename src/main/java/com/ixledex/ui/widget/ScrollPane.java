package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Size;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

/**
 * Shows part of one content widget, at least as large as the pane, clipped to the pane. Scrolling
 * is counted from the top-left corner; the wheel scrolls vertically, or horizontally when vertical
 * scrolling is off or has no room. A scroll bar lies along the bottom and one along the right side;
 * both are children, so a bar may be removed, and dragging one scrolls.
 */
public class ScrollPane extends Panel {
	private static final int BAR = UI.scale(6);
	private static final float[] BAR_COLOR = {1, 1, 1, 0.5f};

	private final ScrollBar horizontalBar = new ScrollBar(false);
	private final ScrollBar verticalBar = new ScrollBar(true);
	private Widget content;
	private boolean verticalEnabled = true;
	/** pixels scrolled from the left and from the top */
	private int scrollX, scrollY;
	/** share of the room to apply at the next layout, or -1 */
	private float pendingX = -1, pendingY = -1;
	private int contentWidth, contentHeight;

	public ScrollPane() {
		setLayout(new ScrollLayout());
		super.add(this.horizontalBar);
		super.add(this.verticalBar);
	}

	/** The widget becomes the content, in place of the former one. */
	@Override
	public boolean add(final Widget widget) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = widget;
		return insert(widget, 0);
	}

	@Override
	public boolean remove(final Widget widget) {
		if (widget == this.content) {
			this.content = null;
		}
		return super.remove(widget);
	}

	public final Widget getHorizontalScroll() {
		return this.horizontalBar;
	}

	/** Off, the content is as high as the pane and the pane at least as high as the content wants. */
	public final void setVerticalScrollEnabled(final boolean enabled) {
		this.verticalEnabled = enabled;
		notifyEventDelay(NotifyEvent.resizeSync);
	}

	/** 0 shows the left end, 1 the right end. */
	public final void setHorizontalScrollPercent(final float percent) {
		this.pendingX = MathFunc.clamp(percent, 0, 1);
		notifyEventDelay(NotifyEvent.resizeSync);
	}

	/** 0 shows the top, 1 the bottom. */
	public final void setVerticalScrollPercent(final float percent) {
		this.pendingY = MathFunc.clamp(percent, 0, 1);
		notifyEventDelay(NotifyEvent.resizeSync);
	}

	private int rangeX() {
		return this.contentWidth - getViewportInternal().width;
	}

	private int rangeY() {
		return this.contentHeight - getViewportInternal().height;
	}

	@Override
	protected boolean onMouseWheelMoved(final UI ui, final MouseWheelEvent e) {
		final boolean vertical = this.verticalEnabled && rangeY() > 0;
		if (!vertical && rangeX() <= 0) {
			return false;
		}
		int step = -1;
		if (this.content instanceof IScrollable) {
			final IScrollable s = (IScrollable) this.content;
			step = vertical ? s.getStepForVerticalScrolling() : s.getStepForHorizontalScrolling();
		}
		final Viewport v = getViewportInternal();
		step = step > 0 ? step : MathFunc.max(1, (vertical ? v.height : v.width) / 10);
		if (vertical) {
			this.scrollY += e.getWheelRotation() * step;
		}
		else {
			this.scrollX += e.getWheelRotation() * step;
		}
		notifyEventNow(NotifyEvent.resizeSync);
		return true;
	}

	/** Outside the pane, its children must not see the mouse. */
	@Override
	protected MouseEvent toChildEvent(final MouseEvent e) {
		final Viewport v = getViewportInternal();
		if (e.getX() >= v.x && e.getX() < v.x + v.width && e.getY() >= v.y && e.getY() < v.y + v.height) {
			return e;
		}
		return new MouseEvent(e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx(), Integer.MIN_VALUE, Integer.MIN_VALUE,
				e.getClickCount(), e.getButton());
	}

	@Override
	protected void renderGL(final UI ui) {
		final SpriteRenderer sm = ui.getSpriteRenderer();
		sm.scissorBegin(getViewportInternal());
		super.renderGL(ui);
		sm.scissorEnd();
	}

	private final class ScrollLayout implements ILayout {
		@Override
		public void getMinSize(final Panel panel, final Size size) {
			final Widget c = ScrollPane.this.content;
			final boolean shown = c != null && c.isVisible();
			size.width = 0;
			size.height = shown && !ScrollPane.this.verticalEnabled ? c.getPreferredHeight() : 0;
		}

		@Override
		public void layout(final Panel panel) {
			final ScrollPane p = ScrollPane.this;
			final Viewport v = getViewportInternal();
			final Widget c = p.content;
			p.contentWidth = c == null ? v.width : MathFunc.max(c.getPreferredWidth(), v.width);
			p.contentHeight = c == null || !p.verticalEnabled ? v.height : MathFunc.max(c.getPreferredHeight(), v.height);
			if (p.pendingX >= 0) {
				p.scrollX = Math.round(p.pendingX * rangeX());
				p.pendingX = -1;
			}
			if (p.pendingY >= 0) {
				p.scrollY = Math.round(p.pendingY * rangeY());
				p.pendingY = -1;
			}
			p.scrollX = MathFunc.clamp(p.scrollX, 0, MathFunc.max(0, rangeX()));
			p.scrollY = MathFunc.clamp(p.scrollY, 0, MathFunc.max(0, rangeY()));
			if (c != null) {
				GridLayout.place(c, -p.scrollX, v.height - p.contentHeight + p.scrollY, p.contentWidth, p.contentHeight);
			}
			GridLayout.place(p.horizontalBar, 0, 0, v.width, BAR);
			GridLayout.place(p.verticalBar, v.width - BAR, 0, BAR, v.height);
		}
	}

	/** Draws the visible share of the content as a thumb along the bar, and scrolls to where it is pressed or dragged. */
	private final class ScrollBar extends Widget {
		private final boolean vertical;

		ScrollBar(final boolean vertical) {
			this.vertical = vertical;
			setInsets(0, 0, 0, 0);
			setExternalDrag(true);
		}

		private int range() {
			return this.vertical ? (ScrollPane.this.verticalEnabled ? rangeY() : 0) : rangeX();
		}

		private int length() {
			return this.vertical ? getHeightOnScreen() : getWidthOnScreen();
		}

		private int thumb() {
			final int total = this.vertical ? ScrollPane.this.contentHeight : ScrollPane.this.contentWidth;
			return MathFunc.max(BAR, length() * (total - range()) / MathFunc.max(1, total));
		}

		@Override
		protected void renderGL(final UI ui) {
			final int range = range();
			if (range <= 0) {
				return;
			}
			final Viewport v = getViewport();
			final int thumb = thumb();
			final int pos = (length() - thumb) * (this.vertical ? ScrollPane.this.scrollY : ScrollPane.this.scrollX) / range;
			if (this.vertical) {
				ui.getSpriteRenderer().renderRect(v.x, v.y + v.height - pos - thumb, v.width, thumb, BAR_COLOR, 1);
			}
			else {
				ui.getSpriteRenderer().renderRect(v.x + pos, v.y, thumb, v.height, BAR_COLOR, 1);
			}
		}

		@Override
		protected boolean onMousePressed(final UI ui, final MouseEvent e) {
			return scrollTo(e);
		}

		@Override
		protected boolean onMouseDragged(final UI ui, final MouseEvent e) {
			return scrollTo(e);
		}

		private boolean scrollTo(final MouseEvent e) {
			if (range() <= 0) {
				return false;
			}
			final Viewport v = getViewport();
			final int thumb = thumb();
			final int along = this.vertical ? v.y + v.height - e.getY() : e.getX() - v.x;
			final float percent = (float) (along - thumb / 2) / MathFunc.max(1, length() - thumb);
			if (this.vertical) {
				setVerticalScrollPercent(percent);
			}
			else {
				setHorizontalScrollPercent(percent);
			}
			return true;
		}
	}
}
