/*
 * The base user-interface element. It holds a logical location, requested and limit sizes, insets,
 * background sprites, listeners and popups, and from these it derives an on-screen viewport and an
 * inner viewport shrunk by insets and scale-9 borders. Property setters do not lay out directly.
 * They post NotifyEvent values, which are handled at once when UI.current() is non-null and
 * otherwise queued in pendingEvents for update to drain on the next frame. Each update also
 * refreshes style and font from the theme, registers visible popups or tooltips with the UI and
 * runs animators. Public input methods track hover, press and click sequences, then pass each
 * event first to an overridable on* hook and then to the registered listeners, gated by visibility
 * and enabled flags combined up the parent chain.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;
import com.ixledex.util.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;

public class Widget {
	
	/**
	 * Shared by every widget: when RENDER_BACKGROUND is false, renderGL returns before drawing
	 * anything for widgets whose isBackground flag is set.
	 */
	protected static boolean RENDER_BACKGROUND = true;
	protected static boolean RENDER_FOREGROUND = true;
	
	protected static final String
			COMMAND_UNKNOWN = "UNKNOWN",
			COMMAND_KEY_ENTER = "KEY_ENTER",
			COMMAND_MOUSE_CLICK = "MOUSE_CLICK",
			COMMAND_MOUSE_RELEASE = "MOUSE_RELEASE";
	
	// nb: those are unsync'ed
	private static final Point tmpLocation = new Point();
	/**
	 * tmpLocation and these three are scratch objects shared by every Widget. updatePosition fills
	 * tmpOffset twice, so the first offset is added into offsetX/offsetY before the second
	 * getPositioningOffset call overwrites it.
	 */
	private static final Point tmpOffset = new Point();
	private static final Size tmpSize = new Size();
	private static final Viewport tmpViewport = new Viewport();
	
	private String name;
	
	private String styleName;
	/**
	 * Theme style-change id that was last applied; setStyle resets it to 0 to force a fresh
	 * comparison with the theme id in update.
	 */
	private int lastStyleChangeId;
	private Style style;
	
	/** null: defaultFont */
	protected String fontName;
	
	/** 0 or negative: size of the font, positive: overrides fontSize */
	protected int fontSize = -1;
	
	/**
	 * Font resolved from the theme by fontName; it stays null while getFontIfLoaded has nothing,
	 * and update retries every frame while fontName is set and this is null.
	 */
	protected IFont lastFont;
	
	/**
	 * Size resolved for lastFont, or -1 when no fontName is set; getFontSizeForRender resolves
	 * from this value rather than from fontSize.
	 */
	protected int lastFontSize = -1;
	
	/**
	 * Theme font-change id last seen by update; a mismatch re-runs the font lookup.
	 */
	protected int fontChangeId;
	
	/**
	 * Logical location as set by callers, before anchor and reference offsets are applied; the
	 * resulting screen position lives in viewport.
	 */
	private int locationX, locationY;
	private Anchor locationAnchor = Anchor.BotLeft;
	private Anchor locationRefAnchor = Anchor.BotLeft;
	/**
	 * Name of the reference widget, looked up from the root on every resolveLocationRef call;
	 * locationRefWidget takes precedence when both are set.
	 */
	private String locationRef;
	private Widget locationRefWidget;
	
	/**
	 * Requested size; the size actually shown is viewport.width/height, which resizeSync sets only
	 * for widgets whose parent has no layout.
	 */
	private int width, height;
	private int minWidth, minHeight;
	/**
	 * Minimum size computed by minSync from the min viewport plus borders, kept apart from the
	 * user's minWidth/minHeight.
	 */
	private int minWidthLayout, minHeightLayout;
	/**
	 * Upper limits; getPreferredWidth/Height apply them only when positive, so 0 means no cap.
	 */
	private int maxWidth, maxHeight;
	
	/**
	 * viewport is the outer screen rectangle; viewportInternal is that rectangle minus insets and
	 * the reference background's scale-9 borders, and updateViewportInternal recomputes it after
	 * every viewport or border change.
	 */
	private final Viewport viewport;
	private final Viewport viewportInternal;
	private final Constraint constraint;
	/**
	 * Padding between the viewport edge and the drawn background; the constructor sets each side
	 * to 2.
	 */
	private int insetsTop, insetsBottom, insetsLeft, insetsRight;
	
	/**
	 * When set for an axis, updateMinViewport reports the background's fixed part as a minimum,
	 * and minSync may shift the location by the reported min-viewport offset.
	 */
	private boolean autoPackWidth;
	private boolean autoPackHeight;
	
	private boolean enabled = true;
	private boolean visible = true;
	
	/**
	 * Own flag combined with the parent's herited flag by visibleSync/enabledSync; rendering and
	 * all input handling check these, not the raw flags.
	 */
	private volatile boolean enabledHerited = true;
	private volatile boolean visibleHerited = true;
	
	private boolean focused;
	private boolean focusable;
	/**
	 * Delegate for focus: hasFocus follows the chain of owners to its end, and mousePressed does
	 * not take focus while one is set.
	 */
	private Widget focusOwner;
	
	private boolean mouseOver;
	private boolean mouseDown;
	
	private int lastClickModifiers;
	private int lastClickX, lastClickY;
	/**
	 * Clicks counted in the current sequence; mousePressed resets it when a new sequence starts
	 * and each click-qualifying release increments it.
	 */
	private int clickCount;
	private long doubleClickDeadline; // next possible double-click event trigger
	
	/**
	 * Pressed state set from outside through setDown; combined with mouseDown to choose the press
	 * background.
	 */
	private boolean down;
	/**
	 * While set and the button is down, mouseExited keeps the hover and mouseDragged keeps
	 * delivering drags outside the bounds.
	 */
	private boolean externalDrag;
	/**
	 * When set, mouseDragged calls mouseEntered whenever the drag is over this widget.
	 */
	private boolean eventsOnExternalDrag;
	
	/** Mouse event are received by default. If false, it is possible to click-though and scroll-through widgets */
	private boolean catchAllEvents = true;
	/**
	 * Key code of the last press accepted by keyPressed; keyReleased synthesises a typed event
	 * only for a matching release, and it is cleared on focus loss, hide and disable.
	 */
	private int lastKeyCode = 0;
	
	/**
	 * Alpha factor passed to the renderer instead of 1 while the widget is not enabledHerited.
	 */
	private float disableFade = 0.4f;
	
	private Sprite background, backgroundBorder, backgroundPress, backgroundOver, backgroundFocus;
	/**
	 * RGBA fill colour with alpha 0 by default, so renderGL draws no fill until a visible colour
	 * is set.
	 */
	private final float[] backgroundColor = new float[] {1, 1, 1, 0};
	private boolean isBackground;
	/**
	 * Texture of getRefBackground seen on the last update; a change triggers an inner-viewport
	 * recompute and minSync/resizeSync.
	 */
	private TextureID backgroundTextureId;
	/**
	 * Pixels by which the border sprite extends beyond the inner rectangle on each side.
	 */
	private int borderSize = 1;
	private float opacity = 1.0f;
	
	/** pending events (gl thread) */
	private final Array<NotifyEvent> pendingEvents;
	/**
	 * Set by minSync when auto-pack moved the widget; update stops draining the queue for this
	 * frame once it is true.
	 */
	private boolean needsRelayout;
	
	/** widgets positioned relative to this one */
	private Set<Widget> listeningWidgets;
	
	/**
	 * Listener arrays are created lazily by the add methods; null means none were ever added, and
	 * every fire method checks for it.
	 */
	private Array<KeyListener> keyListeners;
	private Array<MouseListener> mouseListeners;
	private Array<MouseMotionListener> mouseMotionListeners;
	private Array<MouseWheelListener> mouseWheelListeners;
	private Array<FocusListener> focusListeners;
	private Array<FocusListener> mouseFocusListeners;
	private Array<ChangeListener> changeListeners;
	private Array<ActionListener> actionListeners;
	
	private Array<WidgetAnimator<?>> animators;
	
	private Panel parent;
	
	/**
	 * Popup, tooltip and menu popup are searched by both find methods and handed to the UI by
	 * update while this widget is active.
	 */
	private Widget popup;
	private Widget tooltip;
	private MenuPopup menuPopup;
	
	/**
	 * Resolves against lastFontSize, then scales: with fontSize -1 and a loaded 14-point font this
	 * yields UI.scale(14).
	 */
	protected final int getFontSizeForRender(IFont f) {
		return UI.scale(resolveFontSize(f, lastFontSize));
	}
	
	private final int getResolvedFontSize(IFont f) {
		return resolveFontSize(f, fontSize);
	}
	/**
	 * A non-positive size falls back to the font's own size, e.g. (font size 12, fontSize 0) gives
	 * 12 while fontSize 18 gives 18; with a null font the given value is returned unchanged, even
	 * -1.
	 */
	private static final int resolveFontSize(IFont f, int fontSize) {
		if (f != null && fontSize <= 0) { // do not take fontSize == 0 into account
			return f.getFontSize();
		}
		
		return fontSize;
	}
	
	public Widget() {
		this.viewport = new Viewport();
		this.viewportInternal = new Viewport();
		this.pendingEvents = new Array<>(5);
		this.constraint = new Constraint();
		
		// default background and insets, the insets act as some sort of "padding"
		this.isBackground = true;
		this.insetsTop = 2;
		this.insetsBottom = 2;
		this.insetsLeft = 2;
		this.insetsRight = 2;
	}
	
	@Override
	public String toString() {
		return "widget:" + name;
	}
	
	/** thread update (gl) */
	public void update(UI ui, long time) {
		// Hidden widgets skip the whole update, so their queued events wait until they are visible
		// again; notifyEventDelay keeps at most one of each meanwhile.
		if (!isVisibleHerited()) {
			return;
		}
		
		Theme theme = ui.getTheme();
		
		final int fontChangeId = theme.getFontChangeId();
		final int styleChangeId = theme.getStyleChangeId();
		// The style is looked up only when the theme's style id changes, and it is applied only
		// when the resolved instance differs, so the same Style object is not applied twice; an
		// exception from apply is logged and onStyleChanged still runs, while a null result just
		// clears this.style.
		if (lastStyleChangeId != styleChangeId) {
			lastStyleChangeId = styleChangeId;
			
			// force style changed even if style name is still the same
			if (styleName != null) {
				Style style = theme.getStyle(styleName);
				if (this.style != style) {
					this.style = style;
					if (style != null) {
						try {
							style.apply(ui, this);
						}
						catch (Throwable t) {
							Log.printStack(t);
						}
						
						onStyleChanged();
					}
				}
			}
		}
		
		// check for font change each frame
		if (this.fontChangeId != fontChangeId || (fontName != null && lastFont == null) || lastFontSize != getResolvedFontSize(lastFont)) {
			// Entered on a new theme font id, on a named font that was not loaded yet, or when
			// fontSize no longer matches lastFontSize; without fontName only lastFontSize is reset
			// to -1 and onFontChanged is not called.
			this.fontChangeId = fontChangeId;
			
			// force font changed even if font name is still the same
			if (fontName == null) {
				lastFontSize = -1;
			}
			else {
				// May return null while the font loads; lastFont then stays null and the check
				// above re-enters on the next frame.
				IFont font = theme.getFontIfLoaded(fontName);
				final int newLastFontSize = getResolvedFontSize(font);
				if (lastFont != font || lastFontSize != newLastFontSize) {
					lastFont = font;
					lastFontSize = newLastFontSize;
					
					onFontChanged();
				}
			}
		}
		
		// An inactive widget closes its own popups; an active one re-registers each frame,
		// preferring the menu popup, then the popup, then the tooltip while hovered.
		if (!isVisibleAndEnabledHerited()) {
			if (menuPopup != null && menuPopup.isVisible()) {
				menuPopup.setVisible(false);
			}
			if (popup != null && popup.isVisible()) {
				popup.setVisible(false);
			}
		}
		else {
			if (menuPopup != null && menuPopup.isVisible()) {
				ui.setPopup(menuPopup);
			}
			else if (popup != null && popup.isVisible()) {
				ui.setPopup(popup);
			}
			else if (tooltip != null && mouseOver) {
				ui.setTooltip(tooltip);
			}
		}
		
		// detect texture change and force viewport update
		Sprite s = getRefBackground();
		// Textures are compared by reference; a change alters the scale-9 borders used by the
		// inner viewport and the minimum size.
		TextureID newBackgroundTextureId = s != null ? s.getTextureID() : null;
		if (backgroundTextureId != newBackgroundTextureId) {
			backgroundTextureId = newBackgroundTextureId;
			// Passing true lets a shifted inner viewport fire moved, since the left/bottom borders
			// may differ with the new sprite.
			updateViewportInternal(true);
			
			// background changed, trigger resize sync to ensure updated minViewport @see minSync
			notifyEvent(NotifyEvent.minSync);
			notifyEvent(NotifyEvent.resizeSync);
		}
		
		// Reset before draining because a minSync handled below may set it and end the loop early.
		needsRelayout = false;
		final Widget w = this;
		int count = 0;
		// The snapshot bounds the loop: handlers often re-queue minSync or resizeSync on this
		// widget, so at most size+1 events are handled per frame, e.g. with 2 queued events and
		// constant re-queuing 3 are handled and the rest waits for the next update.
		final int size = pendingEvents.size();
		while (!w.pendingEvents.isEmpty()) {
			NotifyEvent event;
			// Emptiness is checked again under the lock before removing, and the event is handled
			// outside it so handlers can queue further events.
			synchronized (w.pendingEvents) {
				if (w.pendingEvents.isEmpty()) {
					break;
				}
				
				event = w.pendingEvents.remove(0);
			}
			
			w.notifyEvent(event);
			
			// check notify event-loop
			count++;
			if (w.needsRelayout || count > size) {
				break;
			}
		}
		
		// Animators are skipped internally when the widget is inactive or the passed time is 0.
		fireAnimator(time);
	}
	
	/**
	 * Hook run after a newly resolved style was applied; empty here.
	 */
	protected void onStyleChanged() {
		
	}
	
	/**
	 * Hook run when lastFont or lastFontSize changed; empty here.
	 */
	protected void onFontChanged() {
		
	}
	
	protected final boolean triggerChildsUpdate() {
		return !pendingEvents.isEmpty();
	}
	
	/** true if the parent has no layout */
	protected final boolean isFree() {
		// Free widgets size their viewport to the preferred size in resizeSync and report moves to
		// the parent in moved.
		Panel p = getParent();
		if (p == null || p.getLayout() == null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Screen position = locationX + reference location - reference anchor offset + own anchor
	 * offset; e.g. reference at (10,20), reference offset (0,0), own offset (-30,0) and location
	 * (5,5) give (10-0-30+5, 20-0+0+5) = (-15,25).
	 */
	private final void updatePosition() {
		// check ref widget
		Widget ref = resolveLocationRef();
		boolean refViewportInternal = false;
		// A non-parent reference records this widget so its moves can re-position it; an explicit
		// parent reference uses the parent's outer viewport and is not recorded, while no
		// reference uses the parent's inner viewport.
		if (ref != null && ref != parent) {
			// lazy init
			if (ref.listeningWidgets == null) {
				ref.listeningWidgets = Sets.weak();
			}
			ref.listeningWidgets.add(this);
		}
		// no ref widget: use the parent
		else if (ref == null) {
			ref = parent;
			refViewportInternal = true;
		}
		
		// compute display offset
		int offsetX = 0;
		int offsetY = 0;
		// With neither reference nor parent only the widget's own anchor offset is applied.
		if (ref != null) {
			Viewport vp = refViewportInternal ? ref.getViewportInternal() : ref.viewport;
			locationRefAnchor.getPositioningOffset(tmpOffset, vp.getSize(tmpSize));
			vp.getLocation(tmpLocation);
			
			offsetX += tmpLocation.x - tmpOffset.x;
			offsetY += tmpLocation.y - tmpOffset.y;
		}
		
		// offset of this widget's own anchor
		locationAnchor.getPositioningOffset(tmpOffset, viewport.getSize(tmpSize));
		
		offsetX += tmpOffset.x;
		offsetY += tmpOffset.y;
		
		// combine offsets-> final location
		setViewportLocation(locationX + offsetX, locationY + offsetY);
	}
	
	/**
	 * The widget reference wins; a name is searched from the root on each call, and an unknown
	 * name yields null so updatePosition falls back to the parent.
	 */
	private final Widget resolveLocationRef() {
		if (locationRefWidget != null) {
			return locationRefWidget;
		}
		
		if (locationRef != null) {
			return getRoot().find(locationRef);
		}
		
		return null;
	}
	
	/**
	 * Each listener is checked again because it may have switched its reference since registering;
	 * such entries stay in the set but are skipped.
	 */
	protected final void updateListenersForPosition() {
		if (listeningWidgets == null || listeningWidgets.isEmpty()) {
			return;
		}
		
		// update listeners for position!
		for (Widget w : listeningWidgets) {
			// check
			if (w.resolveLocationRef() == this) {
				w.notifyEvent(NotifyEvent.moveSync);
			}
		}
	}
	
	/** thread gl */
	protected void updateMinViewport(Viewport minViewport) {
		// Reports the background's fixed (non-scale-9) part per auto-packed axis, e.g. a 40x30
		// sprite with 12x8 scale-9 gives 28x22; other axes report 0, and the location is always
		// 0,0 here, though overrides may report an offset that minSync uses.
		int w = 0, h = 0;
		Sprite b = getRefBackground();
		if (b != null) {
			if (isAutoPackWidth()) {
				w = b.getWidth() - b.getScale9Width();
			}
			
			if (isAutoPackHeight()) {
				h = b.getHeight() - b.getScale9Height();
			}
		}
		
		minViewport.set(0, 0, w, h);
	}
	
	/** call when locations or parameters changed 'location+insets' => 'size+inset' => 'location+inset+size' */
	private final void updateViewportInternal(boolean notify) {
		// Inner rectangle example: viewport (100,50,200,80) with insets of 2 and no sprite gives
		// (102,52,196,76).
		int x0 = viewport.x + getViewportBorderLeft();
		int y0 = viewport.y + getViewportBorderBottom();
		
		int w0 = viewport.width - getViewportBorderWidth();
		int h0 = viewport.height - getViewportBorderHeight();
		
		// moved notify?
		boolean moved = x0 != viewportInternal.x || y0 != viewportInternal.y;
		
		viewportInternal.set(x0, y0, w0, h0);
		
		// Only a location change of the inner rectangle fires moved; size changes are reported by
		// callers as resized.
		if (notify && moved) {
			notifyEventInUiThread(NotifyEvent.moved);
		}
	}
	
	/**
	 * The border sides use the reference background rather than the current one, so borders do not
	 * change as hover, focus or press swap the drawn sprite.
	 */
	protected int getViewportBorderLeft() {
		int value = insetsLeft;
		Sprite b = getRefBackground();
		if (b != null) {
			value += b.getScale9Left();
		}
		
		return value;
	}
	
	protected int getViewportBorderBottom() {
		int value = insetsBottom;
		Sprite b = getRefBackground();
		if (b != null) {
			value += b.getScale9Bottom();
		}
		
		return value;
	}
	
	protected int getViewportBorderWidth() {
		int value = getInsetsWidth();
		Sprite b = getRefBackground();
		if (b != null) {
			value += b.getScale9Width();
		}
		
		return value;
	}
	
	protected int getViewportBorderHeight() {
		int value = getInsetsHeight();
		Sprite b = getRefBackground();
		if (b != null) {
			value += b.getScale9Height();
		}
		
		return value;
	}
	
	/** gl thread */
	public final void render(UI ui) {
		// Hidden widgets and widgets the renderer reports as not visible are not drawn; the
		// opacity begin/end pair wraps only renderGL and only when opacity is not 1.
		SpriteRenderer sm = ui.getSpriteRenderer();
		if (!isVisibleHerited() || !sm.isVisible(this)) {
			return;
		}
		
		final boolean opacity = this.opacity != 1.0f;
		
		// The overlap notification precedes any opacity change.
		if (isOverlappingRendering()) {
			sm.onOverlap();
		}
		
		if (opacity) {
			sm.beginOpacity(this.opacity);
		}
		
		renderGL(ui);
		
		if (opacity) {
			sm.endOpacity();
		}
	}
	
	protected boolean isOverlappingRendering() {
		return false;
	}
	
	protected void renderGL(UI ui) {
		// Subclasses overriding renderGL get this background switch only by calling this version.
		if (isBackground && !RENDER_BACKGROUND) {
			return;
		}
		
		final SpriteRenderer sm = ui.getSpriteRenderer();
		
		final int offX = getInsetsWidth();
		final int offY = getInsetsHeight();
		
		// Fill and sprite both cover the inset rectangle: origin shifted by
		// insetsLeft/insetsBottom and size reduced by both insets, faded by disableFade when
		// disabled.
		if (backgroundColor[3] > 0 ) {
			sm.renderRect(
					getLocationXOnScreen() + insetsLeft, 
					getLocationYOnScreen() + insetsBottom, 
					getWidthOnScreen() - offX, 
					getHeightOnScreen() - offY, 
					backgroundColor, enabledHerited ? 1 : disableFade);
		}
		
		final Sprite b = getCurrentBackground();
		if (b != null) {
			sm.renderSprite(
					getLocationXOnScreen() + insetsLeft, 
					getLocationYOnScreen() + insetsBottom, 
					getWidthOnScreen() - offX, 
					getHeightOnScreen() - offY, 
					b, enabledHerited ? 1 : disableFade);
		}
		
		// The border is drawn only while enabled and hovered, grown by borderSize on every side;
		// e.g. a 196x76 inset rectangle with borderSize 1 becomes 198x78 starting one pixel
		// lower-left.
		final Sprite border = getBackgroundBorder();
		if (border != null) {
			if (enabledHerited && mouseOver) {
				sm.renderSprite(
						getLocationXOnScreen() + insetsLeft - borderSize, 
						getLocationYOnScreen() + insetsBottom - borderSize, 
						getWidthOnScreen() - offX + 2 * borderSize, 
						getHeightOnScreen() - offY + 2 * borderSize, 
						border, enabledHerited ? 1 : disableFade);
			}
		}
	}
	
	protected final boolean getIsBackground() {
		return isBackground;
	}
	
	protected final void setIsBackground(boolean v) {
		isBackground = v;
	}
	
	/** gl thread */
	protected void notifyEvent(NotifyEvent event) {
		// Central state machine on the gl thread: handlers recurse directly, or queue on
		// themselves or the parent with notifyEventDelay for update to drain later; child, parent
		// and ensureVisible do nothing here.
		switch (event) {
			case child:
			break;
			// Herited flags follow the new parent at once; position and size follow through the
			// UI-thread path.
			case parentSync:
				notifyEvent(NotifyEvent.enabledSync);
				notifyEvent(NotifyEvent.visibleSync);
				
				notifyEventInUiThread(NotifyEvent.moveSync);
				notifyEventInUiThread(NotifyEvent.resizeSync);
			break;
			case parent:
			break;
			
			// Widgets inside a layout keep the viewport size their parent gives them; every widget
			// then schedules minSync to refresh its minimum size.
			case resizeSync: {
				final Widget w = this;
				if (w.isFree()) {
					w.setSizeOnScreen(w.getPreferredWidth(), w.getPreferredHeight());
				}
				w.notifyEventDelay(NotifyEvent.minSync);
			}
			break;
			// Anchors other than BotLeft depend on the widget's own size, so a resize can move it;
			// referencing widgets and the parent are then updated.
			case resized:
				if (locationAnchor != Anchor.BotLeft) {
					updatePosition();
				}
				
				updateListenersForPosition();
				
				notifyEventDelay(NotifyEvent.minSync);
				
				if (parent != null) {
					parent.notifyEventDelay(NotifyEvent.resizeSync);
				}
			break;
				
			case moveSync:
				updatePosition();
			break;
			// Only free widgets affect their parent's size by moving, so laid-out ones just update
			// their referencing widgets.
			case moved: {
				updateListenersForPosition();
				
				if (isFree()) {
					notifyEventDelay(NotifyEvent.minSync);
					if (parent != null) {
						parent.notifyEventDelay(NotifyEvent.resizeSync);
					}
				}
			}
			break;
			
			// Only a change of the combined value fires visible; hiding also clears the pending
			// key code so a later release cannot produce a typed event.
			case visibleSync: {
				final Widget w = this;
				final boolean newVisibleHerited;
				if (w.parent != null) {
					newVisibleHerited = w.visible && w.parent.isVisibleHerited();
				}
				else {
					newVisibleHerited = w.visible;
				}
				
				// got modified!
				if (w.visibleHerited != newVisibleHerited) {
					w.visibleHerited = newVisibleHerited;
					
					if (!w.visibleHerited) {
						w.lastKeyCode = 0;
					}
					
					w.notifyEvent(NotifyEvent.visible);
				}
			}
			break;
			// Clears hover and press so a widget hidden mid-press does not stay highlighted or
			// pressed when it returns; the parent re-lays out for the changed visibility.
			case visible:
				// reset eventual mouse-over & mouse-down
				if (!isVisibleAndEnabledHerited()) {
					mouseOver = false;
					mouseDown = false;
					down = false;
				}
				
				if (parent != null) {
					parent.notifyEventDelay(NotifyEvent.resizeSync);
				}
			break;
			
			// Same scheme as visibleSync for the enabled flag, firing enabled only on a real
			// change.
			case enabledSync: {
				final Widget w = this;
				final boolean newEnabledHerited;
				if (w.parent != null) {
					newEnabledHerited = w.enabled && w.parent.isEnabledHerited();
				}
				else {
					newEnabledHerited = w.enabled;
				}
				
				if (w.enabledHerited != newEnabledHerited) {
					w.enabledHerited = newEnabledHerited;
					
					// clear last key event
					if (!w.enabledHerited) {
						w.lastKeyCode = 0;
					}
					
					w.notifyEvent(NotifyEvent.enabled);
				}
			}
			break;
			case enabled:
				// reset mouse-over & mouse-down
				if (!isVisibleAndEnabledHerited()) {
					mouseOver = false;
					mouseDown = false;
					down = false;
				}
			break;
			// Uses the shared tmpViewport. For a free auto-packed widget with a non-empty min
			// viewport, the reported offset is moved into the location, the viewport is
			// recomputed, a remaining offset flags a relayout, and the offset is zeroed; the
			// minimum is then offset plus size plus borders, e.g. 28x22 with insets 2 and scale-9
			// 12x8 gives 44x34.
			case minSync: {
				final Widget c = this;
				
				// update minimum viewport, so the widget can report the minimum viewport-size, including background
				final Viewport minViewport = tmpViewport;
				c.updateMinViewport(minViewport);
				
				// A zero width or height counts as empty and suppresses the location shift.
				final boolean minViewportEmpty = minViewport.width == 0 || minViewport.height == 0;
				if (c.isAutoPackWidth() || c.isAutoPackHeight()) {
					if (c.isFree() && !minViewportEmpty) {
						// move widget by minimal viewport reported location
						int x = c.locationX;
						int y = c.locationY;
						if (c.isAutoPackWidth()) {
							x += minViewport.x;
						}
						if (c.isAutoPackHeight()) {
							y += minViewport.y;
						}
						
						// setLocation schedules a moveSync through onMove, so the shift reaches
						// the viewport.
						c.setLocation(x, y);
						
						c.updateMinViewport(minViewport);
						if (c.isAutoPackWidth()) {
							c.needsRelayout |= minViewport.x != 0;
						}
						if (c.isAutoPackHeight()) {
							c.needsRelayout |= minViewport.y != 0;
						}
						
						// clamp min viewport internal
						minViewport.setLocation(0, 0);
					}
				}
				
				// compute min width/height
				c.setMinSizeLayout(
						// clamp min viewport internal
						MathFunc.max(minViewport.x, 0)  + minViewport.width  + c.getViewportBorderWidth(),
						MathFunc.max(minViewport.y, 0) + minViewport.height + c.getViewportBorderHeight());
			}
			break;
			case ensureVisible:
			break;
			// A changed layout constraint only matters to the parent's layout, which is asked to
			// resize.
			case constraint:
				if (parent != null) {
					parent.notifyEventDelay(NotifyEvent.resizeSync);
				}
			break;
			
			// Non-focusable widgets ignore the request; focus is set on the current UI.
			case requestFocus:
				if (isFocusable()) {
					UI.current().setFocus(this);
				}
			break;
			// The focused flag always follows the UI, but callbacks run only while enabled, and a
			// gain is reported only while visible; losses are reported even when hidden.
			case focusSync: {
				final UI ui = UI.current();
				boolean focus = ui.hasFocus(this);
				if (focused != focus) {
					focused = focus;
					
					if (isEnabledHerited() && (!focused || isVisibleHerited())) {
						final FocusEvent fe = new FocusEvent(this, focused ? 1004 : 1005); // gained : lost
						onFocusChanged(ui, fe);
						
						if (!focused) {
							lastKeyCode = 0; // clear last key event
						}
						
						if (focusListeners != null) {
							for (int i = 0; i < focusListeners.size(); i++) {
								FocusListener f = focusListeners.get(i);
								
								try {
									if (focused) {
										f.focusGained(fe);
									}
									else {
										f.focusLost(fe);
									}
								}
								catch (Throwable t) {
									Log.printStack(t);
								}
							}
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * A non-null UI.current() means handling now; otherwise the event waits in the queue for the
	 * next update.
	 */
	protected final void notifyEventInUiThread(NotifyEvent event) {
		if (UI.current() != null) {
			notifyEvent(event);
			return;
		}
		
		// not in the ui thread: process it on the next update
		notifyEventDelay(event);
	}
	
	/**
	 * Runs the handler synchronously on whatever thread calls it.
	 */
	protected final void notifyEventNow(NotifyEvent event) {
		notifyEvent(event);
	}
	
	/** pending event (gl) */
	protected final void notifyEventDelay(NotifyEvent event) {
		// Removing first keeps one copy per event and moves it last: queue [minSync, moved] plus
		// minSync becomes [moved, minSync].
		synchronized (pendingEvents) {
			// move the event to the end of the queue
			pendingEvents.remove(event);
			pendingEvents.add(event);
		}
	}
	
	public final synchronized void addAnimator(WidgetAnimator<?> anim) {
		if (animators == null) {
			animators = new Array<>(1, 1);
		}
		animators.add(anim);
	}
	
	public final boolean removeAnimator(WidgetAnimator<?> anim) {
		if (animators == null) {
			return false;
		}
		
		return animators.remove(anim);
	}
	
	/**
	 * Each animator's exception is logged so the rest still run; the raw cast lets the
	 * wildcard-typed animator accept this widget.
	 */
	protected final void fireAnimator(long delta) {
		if (!isVisibleAndEnabledHerited() || delta == 0 || animators == null) {
			return;
		}
		
		for (int i = 0; i < animators.size(); i++) {
			try {
				((WidgetAnimator) animators.get(i)).update(this, delta);
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	/**
	 * The array is created lazily; additions are synchronized on the widget.
	 */
	protected synchronized boolean addActionListener(ActionListener l) {
		if (actionListeners == null) {
			actionListeners = new Array<>(1, 1);
		}
		return actionListeners.add(l);
	}
	
	protected boolean removeActionListener(ActionListener l) {
		if (actionListeners == null) {
			return false;
		}
		return actionListeners.remove(l);
	}
	
	public final void uiFireAction(UI ui, InputEvent event, String action) {
		fireAction(ui, event, action);
	}
	
	/**
	 * Ignored while disabled; the ActionEvent copies time and modifiers from the input event, so
	 * event must be non-null, and onActionPerformed runs before any listener.
	 */
	protected final void fireAction(UI ui, InputEvent event, String action) {
		if (!isEnabledHerited()) {
			return; // disabled...
		}
		
		// 1001: action performed
		final ActionEvent ae = new ActionEvent(this, 1001, event.getWhen(), action, event.getModifiersEx());
		onActionPerformed(ui, ae);
		
		if (actionListeners == null) {
			return;
		}
		
		for (int i = 0; i < actionListeners.size(); i++) {
			ActionListener al = actionListeners.get(i);
			
			try {
				al.actionPerformed(ae);
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	protected void onActionPerformed(UI ui, ActionEvent e) {
		
	}
	
	protected synchronized boolean addChangeListener(ChangeListener l) {
		if (changeListeners == null) {
			changeListeners = new Array<>(1, 1);
		}
		return changeListeners.add(l);
	}
	
	protected boolean removeChangeListener(ChangeListener l) {
		if (changeListeners == null) {
			return false;
		}
		return changeListeners.remove(l);
	}
	
	/**
	 * Ignored while disabled; onStateChanged runs first and a failing listener is logged without
	 * stopping the others.
	 */
	protected final void fireChange() {
		if (!isEnabledHerited()) {
			return; // disabled...
		}
		
		ChangeEvent event = new ChangeEvent(this);
		onStateChanged(event);
		
		if (changeListeners == null) {
			return;
		}
		
		for (int i = 0; i < changeListeners.size(); i++) {
			ChangeListener cl = changeListeners.get(i);
			
			try {
				cl.stateChanged(event);
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	protected void onStateChanged(ChangeEvent e) {
		
	}
	
	public final synchronized void addFocusListener(FocusListener l) {
		if (focusListeners == null) {
			focusListeners = new Array<>(1, 1);
		}
		focusListeners.add(l);
	}
	
	public final boolean removeFocusListener(FocusListener l) {
		if (focusListeners == null) {
			return false;
		}
		
		return focusListeners.remove(l);
	}
	
	protected void onFocusChanged(UI ui, FocusEvent event) {
		
	}
	
	/**
	 * These listeners receive hover changes as focus gained/lost events from updateMouseOver.
	 */
	public final synchronized void addMouseFocusListener(FocusListener l) {
		if (mouseFocusListeners == null) {
			mouseFocusListeners = new Array<>(1, 1);
		}
		mouseFocusListeners.add(l);
	}
	
	public final boolean removeMouseFocusListener(FocusListener l) {
		if (mouseFocusListeners == null) {
			return false;
		}
		
		return mouseFocusListeners.remove(l);
	}
	
	protected void onMouseFocusChanged(UI ui, FocusEvent event) {
		
	}
	
	/**
	 * The on* hooks return true to consume the event; the results are OR-ed with the listeners'
	 * results by the fire methods.
	 */
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		return false;
	}
	
	protected boolean onKeyReleased(UI ui, KeyEvent event) {
		return false;
	}
	
	protected boolean onKeyTyped(UI ui, KeyEvent event) {
		return false;
	}
	
	protected boolean onMouseClicked(UI ui, MouseEvent e) {
		return false;
	}
	
	protected void onMouseEntered(UI ui, MouseEvent e) {
		
	}
	
	protected void onMouseExited(UI ui, MouseEvent e) {
	}
	
	/** Called when the mouse is pressed.<br>
	 * By default the event is consumed if {@link #isCatchAllEvents()}. */
	protected boolean onMousePressed(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}
	
	/** Called when the mouse is released.<br>
	 * By default the event is consumed if {@link #isCatchAllEvents()}. */
	protected boolean onMouseReleased(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}
	
	/**
	 * Called when a press ends with a release that does not qualify as a click, i.e. after a drag.
	 */
	protected boolean onMouseDownDragUp(UI ui, MouseEvent e) {
		return false;
	}
	
	protected boolean onMouseMoved(UI ui, MouseEvent e) {
		return isCatchAllEvents();
	}
	
	protected boolean onMouseDragged(UI ui, MouseEvent e) {
		return false;
	}
	
	protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent e) {
		return false;
	}
	
	/** If true, then this Widget consumes mouse presses, releases and moves by default.
	 * @deprecated */
	@Deprecated
	protected boolean isCatchAllEvents() {
		return catchAllEvents;
	}
	
	public void setCatchAllEvents(boolean catchAllEvents) {
		this.catchAllEvents = catchAllEvents;
	}
	
	/**
	 * True only while a menu popup exists and is visible; mouseClicked uses it to avoid opening a
	 * second menu.
	 */
	protected boolean hasMenuPopupVisible() {
		if (menuPopup != null && menuPopup.isVisible()) {
			return true;
		}
		
		return false;
	}
	
	public synchronized void addKeyListener(KeyListener l) {
		if (keyListeners == null) {
			keyListeners = new Array<>(1, 1);
		}
		keyListeners.add(l);
	}
	
	public final boolean removeKeyListener(KeyListener l) {
		if (keyListeners == null) {
			return false;
		}
		
		return keyListeners.remove(l);
	}
	
	public final synchronized void addMouseListener(MouseListener l) {
		if (mouseListeners == null) {
			mouseListeners = new Array<>(1, 1);
		}
		mouseListeners.add(l);
	}
	
	public final boolean removeMouseListener(MouseListener l) {
		if (mouseListeners == null) {
			return false;
		}
		
		return mouseListeners.remove(l);
	}
	
	public final synchronized void addMouseMotionListener(MouseMotionListener l) {
		if (mouseMotionListeners == null) {
			mouseMotionListeners = new Array<>(1, 1);
		}
		mouseMotionListeners.add(l);
	}
	
	public final boolean removeMouseMotionListener(MouseMotionListener l) {
		if (mouseMotionListeners == null) {
			return false;
		}
		
		return mouseMotionListeners.remove(l);
	}
	
	public final synchronized void addMouseWheelListener(MouseWheelListener l) {
		if (mouseWheelListeners == null) {
			mouseWheelListeners = new Array<>(1, 1);
		}
		mouseWheelListeners.add(l);
	}
	
	public final boolean removeMouseWheelListener(MouseWheelListener l) {
		if (mouseWheelListeners == null) {
			return false;
		}
		
		return mouseWheelListeners.remove(l);
	}
	
	/** uiThread */
	protected boolean fireKeyEvent(UI ui, KeyEvent event) {
		// The hook runs first, then every listener, even after one has consumed the event; IDs
		// other than the three listed reach nobody and return false.
		if (!isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = false;
		
		switch (event.getID()) {
			case 401: result = result | onKeyPressed(ui, event);  break; // pressed
			case 402: result = result | onKeyReleased(ui, event); break; // released
			case 400: result = result | onKeyTyped(ui, event);    break; // typed
		}
		
		if (keyListeners == null) {
			return result;
		}
		
		for (int i = 0; i < keyListeners.size(); i++) {
			KeyListener kl = keyListeners.get(i);
			
			try {
				switch (event.getID()) {
					case 401: result = result | kl.keyPressed(event);  break; // pressed
					case 402: result = result | kl.keyReleased(event); break; // released
					case 400: result = result | kl.keyTyped(event);    break; // typed
				}
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
		
		return result;
	}
	
	/** uiThread */
	protected boolean fireMouseEvent(UI ui, MouseEvent event) {
		// Entered and exited events never contribute to the returned consumed flag.
		if (!isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = false;
		
		switch (event.getID()) {
			case 500: result = result | onMouseClicked(ui, event);  break; // clicked
			case 501: result = result | onMousePressed(ui, event);  break; // pressed
			case 502: result = result | onMouseReleased(ui, event); break; // released
			case 504: onMouseEntered(ui, event); break; // entered
			case 505: onMouseExited(ui, event);  break; // exited
		}
		
		if (mouseListeners == null) {
			return result;
		}
		
		for (int i = 0; i < mouseListeners.size(); i++) {
			MouseListener ml = mouseListeners.get(i);
			
			try {
				switch (event.getID()) {
					case 500: result = result | ml.mouseClicked(event);  break; // clicked
					case 501: result = result | ml.mousePressed(event);  break; // pressed
					case 502: result = result | ml.mouseReleased(event); break; // released
					case 504: ml.mouseEntered(event); break; // entered
					case 505: ml.mouseExited(event);  break; // exited
				}
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
		
		return result;
	}
	
	/** uiThread */
	private boolean fireMouseMotion(MouseEvent event) {
		// Only listeners run here; mouseMoved and mouseDragged call their on* hooks before this.
		if (!isVisibleAndEnabledHerited()) {
			return false;
		}
		boolean result = false;
		
		if (mouseMotionListeners == null) {
			return result;
		}
		
		for (int i = 0; i < mouseMotionListeners.size(); i++) {
			MouseMotionListener mml = mouseMotionListeners.get(i);
			
			try {
				switch (event.getID()) {
					case 503: result = result | mml.mouseMoved(event);   break; // moved
					case 506: result = result | mml.mouseDragged(event); break; // dragged
				}
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
		
		return result;
	}
	
	/** uiThread */
	private boolean fireMouseWheel(MouseWheelEvent event) {
		if (!isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = false;
		
		if (mouseWheelListeners == null) {
			return result;
		}
		
		for (int i = 0; i < mouseWheelListeners.size(); i++) {
			MouseWheelListener mwl = mouseWheelListeners.get(i);
			
			try {
				switch (event.getID()) {
					case 507: result = result | mwl.mouseWheelMoved(event); break; // wheel
				}
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
		
		return result;
	}
	
	/** uiThread */
	public boolean keyPressed(UI ui, KeyEvent event) {
		// Needs focus, or hover on a non-focusable widget; the key code is recorded after dispatch
		// even when nobody consumed the press.
		if (!hasFocusForEvents() || !isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = fireKeyEvent(ui, event);
		lastKeyCode = event.getKeyCode();
		return result;
	}
	
	/** uiThread */
	public boolean keyReleased(UI ui, KeyEvent event) {
		// A matching release also fires a typed event: press A then release A gives released plus
		// typed, while press A, press B, release A gives only released.
		if (!hasFocusForEvents() || !isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = fireKeyEvent(ui, event);
		if (lastKeyCode == event.getKeyCode()) {
			result |= fireKeyEvent(ui, event.withID(400)); // typed
		}
		
		return result;
	}
	
	/** uiThread */
	public void mouseEntered(UI ui, MouseEvent event) {
		// The mouseOver guard sends entered only on the transition, not on every move inside.
		if (isVisibleAndEnabledHerited()) {
			if (!mouseOver) {
				updateMouseOver(ui, true);
				fireMouseEvent(ui, event.withID(504)); // entered
			}
		}
	}
	
	/** uiThread */
	public void mouseExited(UI ui, MouseEvent event) {
		if (isVisibleAndEnabledHerited()) {
			if (mouseOver) {
				// keep the mouse-over while dragging outside
				if (!externalDrag || !mouseDown) {
					updateMouseOver(ui, false);
					fireMouseEvent(ui, event.withID(505)); // exited
				}
			}
		}
	}
	
	/** uiThread */
	public boolean mousePressed(UI ui, MouseEvent event) {
		// A press starts a new click sequence when the deadline passed, the modifiers changed or
		// it is beyond CLICK_TOLERANCE, compared with the squared distance from the sequence
		// start; the deadline is not extended by later presses, so every counted click must start
		// before it.
		if (!isOver(event.getX(), event.getY()) || !isVisibleAndEnabledHerited()) {
			return false;
		}
		
		mouseDown = true;
		
		final long when = event.getWhen();
		if (when >= doubleClickDeadline || // outside double-click delay
				lastClickModifiers != event.getModifiersEx() || // other modifiers
				squaredDistanceTo(lastClickX, lastClickY, event) > MouseEvent.CLICK_TOLERANCE) { // outside click tolerance
			// restart a new click...
			lastClickModifiers = event.getModifiersEx();
			lastClickX = event.getX();
			lastClickY = event.getY();
			
			doubleClickDeadline = when + MouseEvent.DOUBLE_CLICK_DELAY;
			
			clickCount = 0;
		}
		
		// Focus is taken before listeners run, so they already see it; a widget with a focus owner
		// leaves focus alone.
		if (focusable && focusOwner == null) {
			// left or right button
			if (event.getButton() == 1 || event.getButton() == 3) {
				ui.setFocus(this);
			}
		}
		
		boolean result = fireMouseEvent(ui, event);
		return result;
	}
	
	/** uiThread */
	public boolean mouseReleased(UI ui, MouseEvent event) {
		// The click test measures from the point stored when the sequence started, not from this
		// press; a far release after a press goes to onMouseDownDragUp instead.
		final boolean over = isOver(event.getX(), event.getY());
		if (over && isVisibleAndEnabledHerited()) {
			final boolean wasDown = mouseDown;
			final boolean clicked = wasDown && squaredDistanceTo(lastClickX, lastClickY, event) <= MouseEvent.CLICK_TOLERANCE;
			
			mouseDown = false;
			
			boolean result = fireMouseEvent(ui, event);
			
			if (clicked) {
				clickCount++;
				// Routed through mouseClicked, which re-checks the bounds and may open the menu
				// popup on a right click.
				result |= mouseClicked(ui, event.withClickCount(clickCount).withID(500)); // clicked
			}
			else if (wasDown) {
				result |= onMouseDownDragUp(ui, event.withID(500)); // clicked
			}
			
			return result;
		}
		
		// Releasing outside after pressing here clears the press, sends exited, and tells
		// listeners of the release, while returning false.
		if (!over && mouseDown) {
			// ensure mouseExited is still sent
			mouseDown = false;
			mouseExited(ui, event);
			fireMouseEvent(ui, event.withID(502)); // released
		}
		
		return false;
	}
	
	/**
	 * Example: (10,10) against an event at (13,14) gives 9+16 = 25.
	 */
	private static final int squaredDistanceTo(int toX, int toY, MouseEvent e) {
		final int x = toX - e.getX();
		final int y = toY - e.getY();
		return x * x + y * y;
	}
	
	/** uiThread: fires the click and shows the menu popup on a right click */
	public final boolean mouseClicked(UI ui, MouseEvent event) {
		// The lowest bit of ui.flag is set once showPopup reports the click consumed, and while it
		// is set no widget here shows a menu for that click.
		if (!isOver(event.getX(), event.getY()) || !isVisibleAndEnabledHerited()) {
			return false;
		}
		
		final boolean result = fireMouseEvent(ui, event);
		
		// mouseclick event - check if we need to show the popup menu
		if ((ui.flag & 1) == 0) {
			final MenuPopup menuPopup = this.menuPopup;
			if (menuPopup != null && event.getButton() == 3 && !hasMenuPopupVisible()) { // right button
				final boolean consumed = menuPopup.showPopup(ui, event.getPoint());
				ui.flag |= consumed ? 1 : 0;
			}
		}
		
		return result;
	}
	
	/** uiThread */
	public boolean mouseMoved(UI ui, MouseEvent event, boolean consumed) {
		// consumed carries earlier widgets' results; hover is updated even then, but hooks are
		// skipped when outside, pressed (drag path instead) or already consumed.
		if (!isVisibleAndEnabledHerited()) {
			return consumed;
		}
		
		// update mouse-over
		final boolean over = isOver(event.getX(), event.getY());
		if (over) {
			mouseEntered(ui, event);
		}
		else {
			mouseExited(ui, event);
		}
		
		if (!over || mouseDown || consumed) {
			return consumed;
		}
		
		consumed = consumed | onMouseMoved(ui, event);
		consumed = consumed | fireMouseMotion(event);
		return consumed;
	}
	
	/** uiThread */
	public boolean mouseDragged(UI ui, MouseEvent event, boolean consumed) {
		// Drag hooks run only while pressed and either over or externalDrag; otherwise leaving the
		// bounds sends exited, which itself keeps hover during an external drag.
		if (!isVisibleAndEnabledHerited()) {
			return consumed;
		}
		
		// update mouse-over
		final boolean over = isOver(event.getX(), event.getY());
		if (over && eventsOnExternalDrag) {
			// useful to tell mouse over while is dragging. ie. a combobox dropdown panel when releasing the drag
			mouseEntered(ui, event);
		}
		
		if ((over || externalDrag) && mouseDown) {
			if (consumed) {
				return consumed;
			}
		}
		else {
			if (!over) {
				mouseExited(ui, event);
			}
			return consumed;
		}
		
		consumed = consumed | onMouseDragged(ui, event);
		consumed = consumed | fireMouseMotion(event);
		return consumed;
	}
	
	/** uiThread */
	public boolean mouseWheelMoved(UI ui, MouseWheelEvent event) {
		// Wheel input uses the same focus gate as keys, so non-focusable widgets receive it only
		// while hovered.
		if (!hasFocusForEvents() || !isVisibleAndEnabledHerited()) {
			return false;
		}
		
		boolean result = onMouseWheelMoved(ui, event);
		result |= fireMouseWheel(event);
		return result;
	}
	
	/** ui thread */
	private final void updateMouseOver(UI ui, boolean mouseOver) {
		// The flag changes even while inactive, but callbacks run only for an active widget.
		if (this.mouseOver == mouseOver) {
			// still same value
			return;
		}
		
		this.mouseOver = mouseOver;
		
		if (!isVisibleAndEnabledHerited()) {
			return;
		}
		
		final boolean mouseHovered = this.mouseOver;
		
		final FocusEvent fe = new FocusEvent(this, mouseHovered ? 1004 : 1005); // gained : lost
		onMouseFocusChanged(ui, fe);
		
		if (mouseFocusListeners == null) {
			return;
		}
		
		for (int i = 0; i < mouseFocusListeners.size(); i++) {
			FocusListener f = mouseFocusListeners.get(i);
			
			try {
				if (mouseHovered) {
					f.focusGained(fe);
				}
				else {
					f.focusLost(fe);
				}
			}
			catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	/**
	 * Half-open test on the inset rectangle: viewport x 100, width 50 and insets of 2 accept x
	 * from 102 to 147.
	 */
	public boolean isOver(int x, int y) {
		// screen rectangle without the insets
		final int x0 = viewport.x + insetsLeft;
		final int y0 = viewport.y + insetsBottom;
		final int w0 = getWidthOnScreen() - getInsetsWidth();
		final int h0 = getHeightOnScreen() - getInsetsHeight();
		
		return x >= x0 && x < x0 + w0 && y >= y0 && y < y0 + h0;
	}
	
	public final boolean isMouseOver() {
		return mouseOver;
	}
	
	public final boolean isMouseDown() {
		return mouseDown;
	}
	
	// widget mousedown can be true while it's not over the widget
	public final boolean isMouseOverOrDown() {
		return mouseOver || mouseDown;
	}
	
	protected final boolean isDownOrMouseDown() {
		return mouseDown || down;
	}
	
	protected final void setDown(boolean down) {
		this.down = down;
	}
	
	public final void setFocusOwner(Widget newFocusOwner) {
		this.focusOwner = newFocusOwner;
	}
	
	/**
	 * Focus is read from the last widget in the owner chain, so delegates report their owner's
	 * state.
	 */
	public final boolean hasFocus() {
		Widget focusOwner = this;
		while (focusOwner.focusOwner != null) {
			focusOwner = focusOwner.focusOwner;
		}
		
		return focusOwner.focused;
	}
	
	public final void requestFocus() {
		notifyEventInUiThread(NotifyEvent.requestFocus);
	}
	
	public final void refreshFocus() {
		notifyEventInUiThread(NotifyEvent.focusSync);
	}
	
	protected boolean hasFocusForEvents() {
		// Non-focusable widgets take key and wheel events while the mouse is over them.
		return hasFocus() || (!isFocusable() && isMouseOver());
	}
	
	/** next (!previous) focusable + (maybe) visible + enabled */
	public final Widget focusTraversal(boolean previous) {
		// Returns this widget if it can take focus and lacks it, else a descendant from
		// focusableTraversalDown, else the parent's next candidate; at the root it yields null.
		if (isVisibleAndEnabledHerited()) {
			if (isFocusable() && !hasFocus()) {
				// accept direct raw focus!
				return this;
			}
			else {
    			final Widget result = focusableTraversalDown(previous);
    			if (result != null) {
    				return result;
    			}
			}
		}
		
		return focusableTraversalUp(previous);
	}
	
	protected final Widget focusableTraversalUp(boolean previous) {
		if (isVisibleAndEnabledHerited() && parent != null) {
			return parent.focusableTraversal(this, previous);
		}
		
		return null;
	}
	
	/**
	 * No children here; containers override this to search downward.
	 */
	protected Widget focusableTraversalDown(boolean previous) {
		return null;
	}
	
	/**
	 * Walks focus owners while each is focusable and active; a link failing either test gives
	 * null.
	 */
	protected final Widget getFocusable() {
		Widget w = this;
		while (w.focusable && w.isVisibleAndEnabledHerited()) {
			if (w.focusOwner != null) {
				w = w.focusOwner;
			}
			else {
				return w;
			}
		}
		
		return null;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getStyle() {
		return styleName;
	}
	
	/**
	 * Resetting the id makes the next update look the new name up in the theme.
	 */
	public final void setStyle(String styleName) {
		if (!Objects.equals(this.styleName, styleName)) {
			this.styleName = styleName;
			lastStyleChangeId = 0;
		}
	}
	
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getPopup() {
		return (W) popup;
	}
	
	public void setPopup(Widget popup) {
		this.popup = popup;
	}
	
	@SuppressWarnings("unchecked")
	public final <W extends Widget> W getTooltip() {
		return (W) tooltip;
	}
	
	public void setTooltip(Widget tooltip) {
		this.tooltip = tooltip;
	}
	
	@SuppressWarnings("unchecked")
	public final <W extends MenuPopup> W getMenuPopup() {
		return (W) menuPopup;
	}
	
	public void setMenuPopup(MenuPopup menuPopup) {
		this.menuPopup = menuPopup;
	}
	
	public final Panel getParent() {
		return parent;
	}
	
	/** Parent is set when the component is added/removed to/from parent Panel */
	protected final void setParent(Panel parent) {
		// Herited flags are recomputed synchronously, so the widget reflects the new parent
		// immediately.
		if (this.parent != parent) {
			this.parent = parent;
			notifyEventNow(NotifyEvent.parentSync);
			
			notifyEventInUiThread(NotifyEvent.parent);
		}
	}
	
	/** find and bind Widget name based on name property */
	public void bindTo(Object ctrl) {
		// For each field annotated with BindToName, the named widget is looked up from this widget
		// and stored; missing names are logged and skipped, field accessibility is restored, and a
		// widget class annotated with BindAutoInit has that no-argument method invoked once for
		// each field bound to it.
		for (Field f : Reflection.getAllFields(ctrl.getClass())) {
    		BindToName aon = f.getAnnotation(BindToName.class);
    		if (aon != null) {
    			final String name = aon.value();
    			final Widget widget = find(name);
    			
    			if (widget == null) {
    				Log.println("Could not find the widget by name: " + name);
    				continue;
    			}
    			
    			final boolean accessible = f.isAccessible();
            	if (!accessible) {
            		f.setAccessible(true);
            	}
            	
            	try {
					f.set(ctrl, widget);
				}
				catch (IllegalArgumentException | IllegalAccessException e) {
					Log.printStack(e);
				}
            	
            	if (!accessible) {
            		f.setAccessible(false);
            	}
            	
        		final Class<?> c = widget.getClass();
            	final BindAutoInit bingAutoInit = c.getAnnotation(BindAutoInit.class);
        		if (bingAutoInit != null) {
        			try {
        				final Method init = Reflection.getMethod(c, bingAutoInit.value());
						init.invoke(widget);
					}
        			catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
						Log.printStack(e1);
					}
        		}
    		}
    	}
    }
	
	@SuppressWarnings("unchecked")
	public <W extends Widget> W find(String name) {
		// First match in order: self, popup, tooltip, menu popup; name must be non-null, and the
		// unchecked cast fails only at the caller's assignment.
		if (name.equals(this.name)) {
			return (W) this;
		}
		
		if (popup != null) {
			W target = popup.find(name);
			if (target != null) {
				return target;
			}
		}
		
		if (tooltip != null) {
			W target = tooltip.find(name);
			if (target != null) {
				return target;
			}
		}
		
		if (menuPopup != null) {
			W target = (W) menuPopup.find(name);
			if (target != null) {
				return target;
			}
		}
		
		return null;
	}
	
	/**
	 * Identity search over self and the attached popups.
	 */
	public boolean find(Widget child) {
		if (this == child) {
			return true;
		}
		
		if (popup != null) {
			if (popup.find(child)) {
				return true;
			}
		}
		
		if (tooltip != null) {
			if (tooltip.find(child)) {
				return true;
			}
		}
		
		if (menuPopup != null) {
			if (menuPopup.find(child)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final Widget getRoot() {
		Widget w = this;
		while (w.parent != null) {
			w = w.parent;
		}
		return w;
	}
	
	/**
	 * Sets both axes but schedules resizeSync only if either one changed.
	 */
	public final void setAutoPack(boolean autoPack) {
		if (this.autoPackWidth != autoPack || autoPackHeight != autoPack) {
			this.autoPackWidth = autoPack;
			autoPackHeight = autoPack;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	public final void setAutoPackWidth(boolean autoPack) {
		if (this.autoPackWidth != autoPack) {
			this.autoPackWidth = autoPack;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	public final void setAutoPackHeight(boolean autoPack) {
		if (autoPackHeight != autoPack) {
			autoPackHeight = autoPack;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}
	
	public final boolean isAutoPackWidth() {
		return autoPackWidth;
	}
	
	public final boolean isAutoPackHeight() {
		return autoPackHeight;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Runs synchronously; enabled also runs when the combined flag did not change, e.g. under a
	 * disabled parent.
	 */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			
			notifyEventNow(NotifyEvent.enabledSync); // herited enabled
			notifyEventNow(NotifyEvent.enabled); // is disabled, de-over herited
		}
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
	/**
	 * Only visibleSync runs here; the visible event fires from it only on a real change.
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			
			notifyEventNow(NotifyEvent.visibleSync); // herited visible
		}
	}
	
	public final boolean isFocusable() {
		return focusable;
	}
	
	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}
	
	public final boolean isVisibleAndEnabledHerited() {
		return visibleHerited && enabledHerited;
	}
	
	/** property on widget and recursive parents hierarchy */
	public final boolean isVisibleHerited() {
		return visibleHerited;
	}
	
	/** property on widget and recursive parents hierarchy */
	public final boolean isEnabledHerited() {
		return enabledHerited;
	}
	
	public final void getLocation(Point p) {
		p.set(locationX, locationY);
	}
	
	public final void setLocation(Point p) {
		setLocation(p.x, p.y);
	}
	
	/**
	 * onMove receives the delta, e.g. (10,10) to (15,8) gives (5,-2); the base version ignores it
	 * and schedules a full moveSync.
	 */
	public final void setLocation(int x, int y) {
		final int px = this.locationX;
		final int py = this.locationY;
		if (px != x || py != y) {
			this.locationX = x;
			this.locationY = y;
			
			onMove(x - px, y - py);
		}
	}
	
	/** called when moving - could be overriden - delta-move */
	protected void onMove(int dx, int dy) {
		notifyEventInUiThread(NotifyEvent.moveSync);
	}
	
	/** moves the viewport directly, without a moveSync on this widget */
	protected void doMoveOpti(int dx, int dy) {
		viewport.setLocation(viewport.x + dx, viewport.y + dy);
		updateViewportInternal(false);
		updateListenersForPosition();
	}
	
	public final Anchor getLocationAnchor() {
		return locationAnchor;
	}
	
	/** horizontal and vertical positioning in relation to the present location */
	public final void setLocationAnchor(Anchor locationAnchor) {
		if (this.locationAnchor != locationAnchor) {
			this.locationAnchor = locationAnchor;
			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}
	
	/**
	 * Picks an anchor so the widget opens away from clip edges: coordinates are made clip-relative
	 * through the parent offset, and the right test keeps a 10-pixel margin, e.g. x1 700, width
	 * 120 and clip width 800 give 830 > 800, so a top-aligned anchor turns to TopRight.
	 */
	public final void setLocationAndAnchorInViewport(int x, int y, Anchor a, Insets verticalMargins, Viewport screenClip) {
		float w1 = getWidthOnScreen();
		float h1 = getHeightOnScreen();
		int px = 0;
		int py = 0;
		
		Widget parent = getParent();
		if (parent != null) {
			px = screenClip.x - parent.getLocationXOnScreen();
			py = screenClip.y - parent.getLocationYOnScreen();
		}
		
		int x1 = x + px;
		int y1 = y + py;
		
		boolean right = x1 + w1 + 10 > screenClip.width;
		boolean top = y1 + h1 > screenClip.height;
		
		boolean left = x1 - w1 < 0;
		boolean bot = y1 - h1 < 0;
		
		if (right && top) {
			a = Anchor.TopRight;
		}
		else if (right && bot) {
			a = Anchor.BotRight;
		}
		else if (left && top) {
			a = Anchor.TopLeft;
		}
		else if (left && bot) {
			a = Anchor.BotLeft;
		}
		else if (right) {
			if (a.isTopAlign()) {
				a = Anchor.TopRight;
			}
			else {
				a = Anchor.BotRight;
			}
		}
		else if (left) {
			if (a.isTopAlign()) {
				a = Anchor.TopLeft;
			}
			else {
				a = Anchor.BotLeft;
			}
		}
		else if (top) {
			if (a.isLeftAlign()) {
				a = Anchor.TopLeft;
			}
			else {
				a = Anchor.TopRight;
			}
		}
		else if (bot) {
			if (a.isLeftAlign()) {
				a = Anchor.BotLeft;
			}
			else {
				a = Anchor.BotRight;
			}
		}
		
		// Right-aligned anchors move left by margins.left, others right by margins.right;
		// bottom-aligned add margins.top, others subtract margins.bottom.
		if (verticalMargins != null) {
			x += a.isRightAlign() ? - verticalMargins.left : verticalMargins.right;
			y += a.isBotAlign() ? verticalMargins.top : -verticalMargins.bottom;
		}
		
		setLocation(x, y);
		setLocationAnchor(a);
	}
	
	/** Location relative to a widget found by name */
	public final String getLocationRef() {
		return locationRef;
	}
	
	public final void setLocationRef(String locationRef) {
		if (!Objects.equals(this.locationRef, locationRef)) {
			this.locationRef = locationRef;
			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}
	
	/** Location relative to a widget */
	public final Widget getLocationRef2() {
		return locationRefWidget;
	}
	
	/**
	 * A widget reference takes precedence over the name reference in resolveLocationRef.
	 */
	public final void setLocationRef2(Widget locationRefWidget) {
		if (this.locationRefWidget != locationRefWidget) {
			this.locationRefWidget = locationRefWidget;
			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}
	
	public final Anchor getLocationRefAnchor() {
		return locationRefAnchor;
	}
	
	public final void setLocationRefAnchor(Anchor locationRefAnchor) {
		if (this.locationRefAnchor != locationRefAnchor) {
			this.locationRefAnchor = locationRefAnchor;
			notifyEventInUiThread(NotifyEvent.moveSync);
		}
	}
	
	public final Point getLocationOnScreen(Point p) {
		p.set(getLocationXOnScreen(), getLocationYOnScreen());
		return p;
	}
	
	/**
	 * The inner viewport is recomputed without its own notification, then a single moved is
	 * posted.
	 */
	private final void setViewportLocation(int x, int y) {
		final int px = viewport.x;
		final int py = viewport.y;
		if (px != x || py != y) {
			viewport.setLocation(x, y);
			updateViewportInternal(false);
			notifyEventInUiThread(NotifyEvent.moved);
		}
	}
	
	public final int getLocationX() {
		return locationX;
	}
	
	public final int getLocationY() {
		return locationY;
	}
	
	public final int getLocationXOnScreen() {
		return viewport.x;
	}
	
	public final int getLocationYOnScreen() {
		return viewport.y;
	}
	
	/** sets the size, the max size and the size on screen at once */
	public final void forceSize(int width, int height) {
		// Sets max, requested and on-screen size together, e.g. forceSize(100,40) also caps later
		// preferred sizes at 100x40; resizeSync is posted before resized.
		boolean notifySize = false;
		boolean notifyResized = false;
		
		if (this.maxWidth != width || this.maxHeight != height) {
			this.maxWidth = width;
			this.maxHeight = height;
			notifySize = true;
		}
		
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			notifySize = true;
		}
		
		if (viewport.width != width || viewport.height != height) {
			viewport.setSize(width, height);
			updateViewportInternal(false);
			notifySize = true;
			notifyResized = true;
		}
		
		if (notifySize) {
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
		
		if (notifyResized) {
			notifyEventInUiThread(NotifyEvent.resized);
		}
	}
	
	/** Set parameter, exit if identical value */
	public final void setSize(Size s) {
		setSize(s.width, s.height);
	}
	
	public final void setSize(int newWidth, int newHeight) {
		// Negative values keep the current size, so setSize(-1,30) changes only the height.
		if (newWidth < 0) {
			newWidth = this.width;
		}
		
		if (newHeight < 0) {
			newHeight = this.height;
		}
		
		if (this.width != newWidth || this.height != newHeight) {
			this.width = newWidth;
			this.height = newHeight;
			
			// Visible widgets also ask a laid-out parent to resize; hidden ones only schedule
			// their own resizeSync.
			if (isVisibleHerited()) {
				requestResize();
			}
			else {
				notifyEventInUiThread(NotifyEvent.resizeSync);
			}
		}
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final int getMinWidth() {
		return minWidth;
	}
	
	public final int getMinHeight() {
		return minHeight;
	}
	
	public final void setMinSize(Size s) {
		setMinSize(s.width, s.height);
	}
	
	public final void setMinSize(int minWidth, int minHeight) {
		// Negative values keep the current minimum.
		if (minWidth < 0) {
			minWidth = this.minWidth;
		}
		
		if (minHeight < 0) {
			minHeight = this.minHeight;
		}
		
		if (this.minWidth != minWidth || this.minHeight != minHeight) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			requestResize();
		}
	}
	
	protected final int getMinWidthLayout() {
		return minWidthLayout;
	}
	
	protected final int getMinHeightLayout() {
		return minHeightLayout;
	}
	
	protected final void setMinSizeLayout(int minWidth, int minHeight) {
		// Filled by minSync; negative values keep the current layout minimum.
		if (minWidth < 0) {
			minWidth = this.minWidthLayout;
		}
		
		if (minHeight < 0) {
			minHeight = this.minHeightLayout;
		}
		
		if (this.minWidthLayout != minWidth || this.minHeightLayout != minHeight) {
			this.minWidthLayout = minWidth;
			this.minHeightLayout = minHeight;
			requestResize();
		}
	}
	
	private final void requestResize() {
		// Laid-out parents are queued too, since their layout uses this widget's preferred size.
		notifyEventInUiThread(NotifyEvent.resizeSync);
		
		// parent might depend on the preferred width:
		if (parent != null && parent.getLayout() != null) {
			parent.notifyEventDelay(NotifyEvent.resizeSync);
		}
	}
	
	protected final int getPreferredWidth() {
		// Largest of size, minimum and layout minimum, capped by a positive maximum: width 50, min
		// 80, layout 60, max 70 give 70, while max 0 gives 80.
		int minimumWidth = MathFunc.max(MathFunc.max(getWidth(), getMinWidth()), getMinWidthLayout());
		final int maxWidth = getMaxWidth();
		if (maxWidth > 0 && minimumWidth > maxWidth) {
			minimumWidth = maxWidth;
		}
		
		return minimumWidth;
	}
	
	protected final int getPreferredHeight() {
		int minimumHeight = MathFunc.max(MathFunc.max(getHeight(), getMinHeight()), getMinHeightLayout());
		final int maxHeight = getMaxHeight();
		if (maxHeight > 0 && minimumHeight > maxHeight) {
			minimumHeight = maxHeight;
		}
		
		return minimumHeight;
	}
	
	/**
	 * Returns the minimum width after the layouting.
	 */
	public final int getMinWidthWidget() {
		// Combines the user's minimum with the one computed by minSync.
		return MathFunc.max(getMinWidth(), getMinWidthLayout());
	}

	/**
	 * Returns the minimum height after the layouting.
	 */
	public final int getMinHeightWidget() {
		return MathFunc.max(getMinHeight(), getMinHeightLayout());
	}
	
	public final int getMaxWidth() {
		return maxWidth;
	}
	
	public final int getMaxHeight() {
		return maxHeight;
	}
	
	public final void setMaxSize(Size s) {
		setMaxSize(s.width, s.height);
	}
	
	public final void setMaxSize(int maxWidth, int maxHeight) {
		// Negative values keep the current maximum.
		if (maxWidth < 0) {
			maxWidth = this.maxWidth;
		}
		
		if (maxHeight < 0) {
			maxHeight = this.maxHeight;
		}
		
		if (this.maxWidth != maxWidth || this.maxHeight != maxHeight) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			requestResize();
		}
	}
	
	/** uiThread */
	protected final void setSizeOnScreen(int width, int height) {
		// Negative values keep the current screen size; a change recomputes the inner viewport and
		// posts resized.
		int px = viewport.width;
		int py = viewport.height;
		
		if (width < 0) {
			width = px;
		}
		
		if (height < 0) {
			height = py;
		}
		
		if (px != width || py != height) {
			viewport.setSize(width, height);
			updateViewportInternal(true);
			notifyEventInUiThread(NotifyEvent.resized);
		}
	}
	
	public final int getWidthOnScreen() {
		return viewport.width;
	}
	
	public final int getHeightOnScreen() {
		return viewport.height;
	}
	
	public final Viewport getViewport() {
		return viewport;
	}
	
	public final Viewport getViewportInternal() {
		return viewportInternal;
	}
	
	public final Constraint getConstraint() {
		return constraint;
	}
	
	public final void getInsets(Insets insets) {
		insets.bottom = insetsBottom;
		insets.left = insetsLeft;
		insets.right = insetsRight;
		insets.top = insetsTop;
	}
	
	public final int getInsetsTop() {
		return insetsTop;
	}
	
	public final int getInsetsBottom() {
		return insetsBottom;
	}
	
	public final int getInsetsLeft() {
		return insetsLeft;
	}
	
	public final int getInsetsRight() {
		return insetsRight;
	}
	
	public final int getInsetsWidth() {
		return insetsLeft + insetsRight;
	}
	
	public final int getInsetsHeight() {
		return insetsBottom + insetsTop;
	}
	
	public final void setInsets(Insets insets) {
		// Argument order is top, left, bottom, right.
		setInsets(insets.top, insets.left, insets.bottom, insets.right);
	}
	
	public final void setInsets(int insetsTop, int insetsLeft, int insetsBottom, int insetsRight) {
		if (this.insetsTop == insetsTop &&
				this.insetsLeft == insetsLeft &&
				this.insetsBottom == insetsBottom &&
				this.insetsRight == insetsRight) {
			return; // no neither internal nor external size, nor location change
		}
		// The outer viewport moves by the left/bottom change and resizes by the total change, e.g.
		// insets of 2 changed to left/right 5 give dx0 -6 and dx1 -3, so the viewport moves right
		// by 3 and grows by 6; a positive layout minimum grows by 6 as well.
		int dx0 = getInsetsWidth() - (insetsLeft + insetsRight);
		int dy0 = getInsetsHeight() - (insetsTop + insetsBottom);
		
		int dx1 = this.insetsLeft - insetsLeft;
		int dy1 = this.insetsBottom - insetsBottom;
		
		this.insetsTop = insetsTop;
		this.insetsLeft = insetsLeft;
		this.insetsBottom = insetsBottom;
		this.insetsRight = insetsRight;
		
		// update the min layout size, only where it is set
		int minW = getMinWidthLayout();
		int minH = getMinHeightLayout();
		if (minW > 0) {
			minW -= dx0;
		}
		if (minH > 0) {
			minH -= dy0;
		}
		setMinSizeLayout(minW, minH);
		
		// update attributes
		setViewportLocation(viewport.x - dx1, viewport.y - dy1);
		setSizeOnScreen(viewport.width - dx0, viewport.height - dy0);
		// Anchors and layout then settle through moveSync and resizeSync.
		notifyEventInUiThread(NotifyEvent.moveSync);
		notifyEventInUiThread(NotifyEvent.resizeSync);
	}
	
	public final float getOpacity() {
		return opacity;
	}
	
	/**
	 * Exactly 1.0 skips the renderer's opacity wrapping in render.
	 */
	public final void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	public void setDisableFade(float disableFade) {
		this.disableFade = disableFade;
	}
	
	public final float getDisableFade() {
		return disableFade;
	}
	
	/**
	 * No notification here; update notices a different background texture on the next frame and
	 * relayouts.
	 */
	public final void setBackground(Sprite s) {
		this.background = s;
	}
	
	public final Sprite getBackground() {
		return background;
	}
	
	public final void setBackgroundPress(Sprite s) {
		this.backgroundPress = s;
	}
	
	public final Sprite getBackgroundPress() {
		return backgroundPress;
	}
	
	public final void setBackgroundOver(Sprite s) {
		this.backgroundOver = s;
	}
	
	public final Sprite getBackgroundOver() {
		return backgroundOver;
	}
	
	public final void setBackgroundBorder(Sprite s) {
		this.backgroundBorder = s;
	}
	
	public final Sprite getBackgroundBorder() {
		return backgroundBorder;
	}
	
	public final void setBorderSize(int size) {
		this.borderSize = size;
	}
	
	public final int getBorderSize() {
		return borderSize;
	}
	
	public final void setBackgroundFocus(Sprite s) {
		this.backgroundFocus = s;
	}
	
	public final Sprite getBackgroundFocus() {
		return backgroundFocus;
	}
	
	/**
	 * Components are copied; an alpha of 0 or less disables the fill.
	 */
	public final void setBackgroundColor(Color4 c) {
		backgroundColor[0] = c.r;
		backgroundColor[1] = c.g;
		backgroundColor[2] = c.b;
		backgroundColor[3] = c.a;
	}
	
	/**
	 * Returns the internal array, so writes to it change what renderGL draws.
	 */
	public final float[] getBackgroundColor() {
		return backgroundColor;
	}
	
	/** gl */
	protected final Sprite getCurrentBackground() {
		// priority: press, focus, over
		Sprite background = this.background;
		// Pressed wins over focus, focus over hover, hover over the base sprite; a pressed and
		// hovered widget with both sprites draws the press sprite.
		if (isDownOrMouseDown() && backgroundPress != null) {
			background = backgroundPress;
		}
		else if (hasFocus() && backgroundFocus != null) {
			background = backgroundFocus;
		}
		else if (isMouseOver() && backgroundOver != null) {
			background = backgroundOver;
		}
		
		return background;
	}
	
	/** viewport computations, not render */
	protected final Sprite getRefBackground() {
		// Fixed order independent of state (base, focus, over, press), so layout borders stay
		// stable while the drawn sprite changes.
		Sprite background = this.background;
		if (background == null) {
			background = backgroundFocus;
		}
		if (background == null) {
			background = backgroundOver;
		}
		if (background == null) {
			background = backgroundPress;
		}
		
		return background;
	}
	
	public final void setExternalDrag(boolean externalDrag) {
		this.externalDrag = externalDrag;
	}
	
	public final boolean isExternalDrag() {
		return externalDrag;
	}
	
	public void setEventsOnExternalDrag(boolean value) {
		this.eventsOnExternalDrag = value;
	}
	
	public boolean isEventsOnExternalDrag() {
		return eventsOnExternalDrag;
	}
	
	/**
	 * Sync values recompute state from current fields; resized, moved, visible and enabled react
	 * to a change that already happened, and the queue holds at most one of each.
	 */
	public static enum NotifyEvent {
		parentSync,
		parent,
		child,
		
		resizeSync,
		resized,
		
		moveSync,
		moved,
		visibleSync,
		visible,
		enabledSync,
		enabled,
		minSync,
		
		ensureVisible,
		
		constraint,
		
		requestFocus,
		focusSync,
	}
}
