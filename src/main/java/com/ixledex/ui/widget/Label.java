/*
 * Keeps the shown string in step with the text object: refreshText turns a null object into the
 * empty string, and when the string changes it posts a delayed minSync notification.
 * updateMinViewport measures the string at the render size of the last font and widens the
 * inherited minimum to fit it. renderGL draws it only while a font is known and the string is not
 * empty.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextArea;
import com.ixledex.font.TextSize;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

/**
 * A text, centred in the widget, which is at least as large as the text. The text object's
 * toString is read again on every update, so a text that follows the language changes with it. A
 * left click, or a left press with setActionOnPress, fires the action.
 */
public class Label extends Widget {
	/**
	 * Text colour for renderText; the fade for a disabled label is passed separately as the last
	 * argument.
	 */
	private static final float[] WHITE = {1, 1, 1, 1};

	private Object textObject;
	/**
	 * Starts empty, so a null text object compares equal and posts no notification.
	 */
	private String text = "";
	private boolean actionOnPress;
	/**
	 * The packet, size and area are reused scratch objects for each measurement.
	 */
	private final FontPacket packet = new FontPacket();
	private final TextSize textSize = new TextSize(0, 0, 0, 0);
	private final TextArea textArea = new TextArea(0, 0, 0, 0, 0, 0);

	public Label() {
		this.fontName = "default";
	}

	public Label(final Object text) {
		this();
		setTextObject(text);
	}

	public final void setText(final String text) {
		setTextObject(text);
	}

	public final void setTextObject(final Object text) {
		this.textObject = text;
		refreshText();
	}

	/** A positive size overrides the font's own. */
	public final void setFontSize(final int fontSize) {
		this.fontSize = fontSize;
	}

	public final void setActionOnPress(final boolean actionOnPress) {
		this.actionOnPress = actionOnPress;
	}

	@Override
	public boolean addActionListener(final ActionListener l) {
		return super.addActionListener(l);
	}

	private void refreshText() {
		final String t = this.textObject == null ? "" : this.textObject.toString();
		// Only a real change posts the notification, so refreshing on every update costs just
		// toString and equals.
		if (!t.equals(this.text)) {
			this.text = t;
			notifyEventDelay(NotifyEvent.minSync);
		}
	}

	@Override
	public void update(final UI ui, final long time) {
		refreshText();
		super.update(ui, time);
	}

	@Override
	protected void onFontChanged() {
		notifyEventDelay(NotifyEvent.minSync);
	}

	@Override
	protected void updateMinViewport(final Viewport minViewport) {
		super.updateMinViewport(minViewport);
		final IFont font = this.lastFont;
		if (font != null && !this.text.isEmpty()) {
			this.packet.set(this.text, null, null, null, getFontSizeForRender(font), null, true, true);
			font.getTextSize(this.textSize, this.packet, true);
			Anchor.Center.getTextArea(this.textArea, this.textSize);
			// The larger of the inherited minimum and the text area wins on each axis: an
			// inherited 40x10 with text measuring 60x8 gives 60x10.
			minViewport.set(0, 0, MathFunc.max(minViewport.width, this.textArea.getWidth()),
					MathFunc.max(minViewport.height, this.textArea.getHeight()));
		}
	}

	@Override
	protected void renderGL(final UI ui) {
		super.renderGL(ui);
		final IFont font = this.lastFont;
		if (font == null || this.text.isEmpty()) {
			return;
		}
		final Viewport v = getViewportInternal();
		// Full opacity only while enabled up the parent chain.
		ui.getSpriteRenderer().renderText(font, getFontSizeForRender(font), true, true, this.text, Anchor.Center,
				v.x + v.width / 2, v.y + v.height / 2, v, WHITE, isEnabledHerited() ? 1 : getDisableFade());
	}

	@Override
	protected boolean onMousePressed(final UI ui, final MouseEvent e) {
		// The press and the click handler check opposite values of actionOnPress, so one left
		// click fires the action only once.
		if (this.actionOnPress && e.getButton() == 1) {
			fireAction(ui, e, COMMAND_MOUSE_CLICK);
			return true;
		}
		return super.onMousePressed(ui, e);
	}

	@Override
	protected boolean onMouseClicked(final UI ui, final MouseEvent e) {
		if (!this.actionOnPress && e.getButton() == 1) {
			fireAction(ui, e, COMMAND_MOUSE_CLICK);
			return true;
		}
		return super.onMouseClicked(ui, e);
	}
}
