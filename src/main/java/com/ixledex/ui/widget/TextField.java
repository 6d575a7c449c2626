/*
 * Implements an editable text widget that can be single-line or multiline. Key and mouse events
 * edit lines held in a TextBuffer, and every change goes through setSelection and updateMetrics.
 * Those two clamp the caret and recompute the pixel offsets that renderGL later draws. Positions
 * are Vec2i pairs of line and column: column c means just after character c of the line, -1 means
 * before its first character, so character indexes are always column + 1. Edits call
 * updatePosition, which fires the change at once through requestResize or, with delayed events,
 * lets update fire it half a second after the last edit.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextArea;
import com.ixledex.font.TextSize;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.Clipboard;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2i;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;

import java.util.Objects;

import app.render.TextBuffer;

public class TextField extends Widget implements IScrollable
{

	private Anchor	textAlign;
	private boolean	editable;
	private final Vec2i caretPosition = new Vec2i ( -1, -1 );
	/**
	 * Moving end of the selection, where the caret is drawn and which arrow, drag and shift-click
	 * moves act on; equal to caretPosition when nothing is selected.
	 */
	private final Vec2i selectionEnd  = new Vec2i ( -1, -1 );
	/**
	 * Scratch positions reused by key, word and mouse handling instead of allocating; a value only
	 * holds until the next call that writes it.
	 */
	private final Vec2i scratchStart  = new Vec2i();
	private final Vec2i scratchEnd    = new Vec2i();
	/**
	 * Pixel x of caretPosition and of selectionEnd, measured from the start of the value text with
	 * prepended text excluded, recomputed by updateCaretMetrics.
	 */
	private int     caretStartX   = -1;
	private int     selectionEndX = -1;
	private int     caretOffsetY  = -1;         // Y distance from the last line
	private int     pressX        = -1;         // X location where mouse was pressed
	/**
	 * Milliseconds into the current one-second blink cycle; -1 restarts the cycle so the caret
	 * shows at once after a selection change.
	 */
	private long    blinkTime     = -1;
	/**
	 * Horizontal scroll in pixels, adjusted in renderGL to keep selectionEndX visible and reset to
	 * 0 on resize and in setText.
	 */
	private int     scrollX       = 0;
	private int     border;
	private final TextBuffer buffer = new TextBuffer();

	/**
	 * Shown in place of the value while the buffer is empty; its toString is what gets drawn and
	 * measured.
	 */
	private Object defaultDisplay = null;
	private String prepender      = null;
	private String appender       = null;
	private int    textWidth;
	private int    prependWidth;

	/**
	 * Written by each renderGL pass and read by the page moves in onKeyPressed, so it holds its
	 * initial 0 until the first render.
	 */
	private int       visibleLineCount;//number of visible lines
	private Sprite    caret;
	private final float[] color           = {1, 1, 1, 1};
	/**
	 * Colour used to redraw the selected characters over the selection background; the background
	 * arrays stay null, and so undrawn, until set.
	 */
	protected final float[] colorSelected     = {0, 0, 0, 1};
	protected float[]       colorSelectedBack;
	protected float[]       colorSelectedBackFocus;
	protected float[]       colorOver;
	protected float[]       colorFocus;


	/**
	 * With delayEvents set, delayTimer counts milliseconds since the last edit and is -1 when no
	 * change is pending.
	 */
	private boolean delayEvents = false;
	private long    delayTimer  = -1;
	/**
	 * True only while a change caused by user editing is being fired, so listeners can call
	 * isValueAdjusting to tell it from setText.
	 */
	private boolean valueAdjusting;

	/**
	 * Measuring objects reused for every text size query; each width is read right after its
	 * query, before the next one overwrites it.
	 */
	private final FontPacket fontPacket = new FontPacket ();
	private final TextSize measureSize = new TextSize ( 0, 0, 0, 0 );

	@Override
	public final boolean addChangeListener ( ChangeListener listener )
	{
		return super.addChangeListener ( listener );
	}

	@Override
	public final boolean removeChangeListener ( ChangeListener listener )
	{
		return super.removeChangeListener ( listener );
	}

	public TextField ()
	{
		setStyle ( "textField-default" );
		this.fontName = "default";
		this.textAlign = Anchor.LineLeft;
		this.maxLength = -1;
		this.editable = true;
		this.border = 2;
		setExternalDrag ( true );
		this.setSelection ( 0, -1, 0, -1 );
	}

	/**
	 * With delayed events the metrics update at once but the change event waits: delayTimer
	 * restarts at 0 and update fires the change after 500 ms without further edits. Otherwise the
	 * change fires now.
	 */
	private void updatePosition ()
	{
		if ( delayEvents )
		{
			delayTimer = 0;
			updateMetrics ();
		}
		else
		{
			requestResize ();
		}
	}

	/**
	 * Requests a synchronous resize on the UI thread, refreshes the metrics, clears any pending
	 * delayed change and notifies the change listeners.
	 */
	private void requestResize ()
	{
		notifyEventInUiThread ( NotifyEvent.resizeSync );
		updateMetrics ();
		delayTimer = -1;
		super.fireChange ();
	}

	@Override
	public void update ( UI ui , long delta )
	{
		if ( !isVisibleHerited () )
		{
			return;
		}

		// A pending delayed change fires once 500 ms have accumulated; requestResize then sets
		// delayTimer back to -1, which stops the count. Edits arriving meanwhile reset it to 0
		// through updatePosition.
		if ( delayTimer >= 0 )
		{
			delayTimer += delta;
			if ( delayTimer >= 0.5f * 1000 )
			{
				valueAdjusting = true;
				requestResize ();
				valueAdjusting = false;
			}
		}

		// blinkTime wraps every 1000 ms, and renderGL shows the caret during the first 500 ms of
		// each cycle.
		if ( this.blinkTime == -1 )
		{
			this.blinkTime = delta;
		}
		else
		{
			this.blinkTime += delta;
		}
		this.blinkTime %= 1000;

		super.update ( ui , delta );
	}

	/**
	 * A font change alters every width, so the metrics are remeasured before the resize is
	 * requested.
	 */
	@Override
	protected void onFontChanged ()
	{
		super.onFontChanged ();
		updateMetrics ();
		notifyEvent ( NotifyEvent.resizeSync );
	}

	/**
	 * Draws, in order, the prepended text, the value, the appended text, the selection background
	 * with the selected characters redrawn over it, and then the caret. All x values from
	 * updateMetrics are relative to the text start and are shifted by scrollX here.
	 */
	@Override
	protected void renderGL ( UI ui )
	{
		super.renderGL ( ui );
		if ( !RENDER_FOREGROUND )
		{
			return;
		}

		final IFont font = this.lastFont;
		if ( this.lastFont == null )
		{
			return;
		}
		final int               fontSize       = getFontSizeForRender ( font );
		final SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
		final int               border         = getBorder ();
		final Viewport          viewport       = getViewportInternal ();
		// Inner size, leaving the border on each side.
		int                     outerWidth     = viewport.width - 2 * border;
		if ( caret != null )
		{
			// Caret width is queried but not reserved from the text width
			caret.getWidth ();
		}
		final int outerHeight = viewport.height - 2 * border;
		int       xb          = resolveLocationRef ();
		final int yb          = getTextY ();
		// clipArea is a static Area shared by all instances; it is set here and narrowed again for
		// each selected row by renderSelectedText.
		clipArea.set ( xb , yb - border , outerWidth , outerHeight + 2 * border );
		if ( !spriteRenderer.scissorArea( clipArea ) )
		{
			// Not inside clip
			return;
		}

		final int    caretStartX   = this.caretStartX;
		final int    selectionEndX = this.selectionEndX;
		final int    caretOffsetY  = this.caretOffsetY;
		final String prepender     = this.prepender;
		final String displayText   = this.displayText;
		final String appender      = this.appender;

		// Moves scrollX to keep the caret inside the inner width. Example: outerWidth 100,
		// selectionEndX 130 and scrollX 0 give scroll 130, so scrollX becomes 30 and the caret
		// lands at x 100. A caret left of the view, scroll -20, moves scrollX back by 20.
		int scroll       = selectionEndX - scrollX;
		boolean multiline = buffer.isMultiline;
		if ( scroll > outerWidth )
		{
			scrollX += scroll - outerWidth;
		}
		else if ( scroll < 0 )
		{
			scrollX += scroll;
		}
		// When the scroll passes the end of all text, it is pulled back by the total text width or
		// the view width, whichever is smaller.
		if ( scrollX >= prependWidth + textWidth )
		{
			scrollX -= MathFunc.min ( prependWidth + textWidth , outerWidth );
		}
		final int start = caretStartX - scrollX;
		final int end   = selectionEndX - scrollX;

		final boolean enabled = isEnabledHerited ();
		final float disableFade = getDisableFade ();
		final boolean focus = hasFocus ();

		// The focus colour wins over the hover colour, which wins over the base colour; a null
		// optional colour falls through to the next one.
		float[] colorText;
		if ( focus && colorFocus != null )
		{
			colorText = colorFocus;
		}
		else if ( isMouseOver ()
				&& colorOver != null )
		{
			colorText = colorOver;
		}
		else
		{
			colorText = color;
		}

		// Render text
		if ( !multiline
				&& prepender != null )
		{
			spriteRenderer.renderText ( font , fontSize , true , true , prepender , this.textAlign ,
									xb - scrollX , yb , clipArea , colorText , disableFade );
			xb += prependWidth;
		}
		// The value is fully opaque only when enabled and the buffer is not empty, so the default
		// display text and disabled text are drawn with the disable fade.
		spriteRenderer.renderText ( font , fontSize , true , true , displayText , this.textAlign ,
								xb - scrollX , yb , clipArea , colorText , enabled && buffer.length2 () != 0 ? 1 : disableFade );
		if ( !multiline
				&& appender != null )
		{
			spriteRenderer.renderText ( font , fontSize , true , true , appender , this.textAlign ,
									xb - scrollX + textWidth , yb , clipArea , colorText , disableFade );
		}

		final int lineSize = Math.round ( font.getLineHeight ( fontSize ) );
		//
		// Painting selection
		//
		final int width = viewport.width;

		// Visible line range
		final int top = lineAtOffset ( clipArea.getY2 () - yb );
		final int bot = lineAtOffset ( clipArea.y - yb );
		visibleLineCount = bot - top + 1;

		if ( !enabled )
		{
			// Disabled: no selection and no caret
			return;
		}

		// Puts the two ends in document order and carries their pixel x along, so line1, column1
		// and x1 always describe the earlier end.
		int line1 = caretPosition.x , column1 = caretPosition.y , x1 = start;
		int line2 = selectionEnd.x , column2 = selectionEnd.y , x2 = end;
		if ( !TextBuffer.isNotBefore ( line1 , column1 , line2 , column2 ) )
		{// swap
			int tl = line1 , tc = column1 , tx = start;
			x1 = x2;
			column1 = column2;
			line1 = line2;
			x2 = tx;
			column2 = tc;
			line2 = tl;
		}
		// isOrdered is given character indexes, column + 1, rather than columns.
		if ( buffer.isOrdered ( line1 , column1 + 1 , line2 , column2 + 1 ) )
		{
			// Selected
			final float[] backSelectColor = focus ? this.colorSelectedBackFocus : colorSelectedBack;
			if ( line1 == line2 )
			{
				// single line selected
				if ( column2 > column1 )
				{
					// Selected range is not void
					if ( backSelectColor != null )
					{
						renderSelectionRow ( spriteRenderer , line1 , x1 , x2 , xb , yb , outerWidth , lineSize , enabled , disableFade , backSelectColor );
					}
					renderSelectedText ( spriteRenderer , font , fontSize , line1 , column2 , x1 , x2 , xb , yb , outerWidth , outerHeight , enabled , disableFade );
				}
			}
			else
			{
				// Multiline selection
				if ( backSelectColor != null )
				{
					// First line from start of selection to end of line
					renderSelectionRow ( spriteRenderer , line1 , x1 , width , xb , yb , outerWidth , lineSize , enabled , disableFade , backSelectColor );
					// Lines strictly between the two ends are filled as one rectangle anchored at
					// line2 - 1 whose height covers line2 - line1 - 1 lines, since earlier lines
					// have larger top offsets.
					if ( line1 + 1 < line2 )
					{
						// Intermediate line until last line of selection
						renderSelectionRow ( spriteRenderer , line2 - 1 , 0 , width , xb , yb , outerWidth , lineSize * ( line2 - ( line1 + 1 ) ) , enabled , disableFade , backSelectColor );
					}
					// Last line selection until end of line
					renderSelectionRow ( spriteRenderer , line2 , 0 , x2 , xb , yb , outerWidth , lineSize , enabled , disableFade , backSelectColor );
				}
				// First line
				renderSelectedText ( spriteRenderer , font , fontSize , line1 , buffer.lineLength ( line1 ) - 1 , x1 , width , xb , yb , outerWidth , outerHeight , enabled , disableFade );
				// Intermediate lines
				for ( int i = line1 + 1 ; i < line2 ; i++ )
				{
					// Each whole intermediate line is redrawn in the selected colour up to its
					// last column, clipped from x 0 to the full width.
					renderSelectedText ( spriteRenderer , font , fontSize , i , buffer.lineLength ( i ) - 1 , 0 , width , xb , yb , outerWidth , outerHeight , enabled , disableFade );
				}
				// Last line
				renderSelectedText ( spriteRenderer , font , fontSize , line2 , column2 , 0 , x2 , xb , yb , outerWidth , outerHeight , enabled , disableFade );
			}
		}
		// The caret shows only with focus; a read-only field shows it steadily and an editable one
		// blinks.
		boolean caretVisible = (false);
		if ( focus )
		{
			// non editable caret is continuous visible
			caretVisible = !isEditable () || blinkTime / 500 % 2 == 0;
		}
		// The caret is drawn at the selection end and skipped when that end is scrolled outside
		// the inner width.
		if ( caretVisible &&
				caret != null &&
				( end >= 0 ) &&
				( end <= outerWidth ) )
		{
			spriteRenderer.renderSprite ( xb + end , yb + caretOffsetY , caret.getWidth () , lineSize , caret , enabled ? 1 : disableFade );
		}
	}

	/**
	 * Fills the background of one or more rows between two text-relative x values given in either
	 * order, clamped to the inner width.
	 */
	private final void renderSelectionRow ( final SpriteRenderer spriteRenderer , final int line ,
			int x1 , int x2,
			final int xb ,
			final int yb ,
			final int outerWidth ,
			final int lineSize , final boolean enabled , float fade , final float[] backSelectColor )
	{
		x1 = MathFunc.clamp ( xb + x1 , xb , xb + outerWidth );
		x2 = MathFunc.clamp ( xb + x2 , xb , xb + outerWidth );
		final int x       = MathFunc.min ( x1 , x2 );
		final int lineN   = line;
		final int width   = MathFunc.max ( x1 , x2 ) - x;
		final int topPos  = lineTopOffset ( lineN );
		spriteRenderer.renderRect ( x , yb + topPos , width , lineSize , backSelectColor , enabled ? 1 : fade );
	}

	// Renders the line up to the column, clipped to the selected range
	private final void renderSelectedText ( final SpriteRenderer spriteRenderer , final IFont font ,
			final int fontSize ,
			final int line , final int column ,
			int x1 , int x2,
			final int xb ,
			final int yb ,
			final int outerWidth , final int outerHeight , final boolean enabled ,
			float fade )
	{
		// The line is drawn again from its first character so its glyphs line up with those
		// already drawn, and only the part between x1 and x2 survives the clip. A null text draws
		// nothing.
		final String renderedText = buffer.textBetween ( line , 0 , line , column + 1 );
		if ( renderedText == null )
		{
			return;
		}
		x1 = MathFunc.clamp ( xb + x1 , xb , xb + outerWidth );
		x2 = MathFunc.clamp ( xb + x2 , xb , xb + outerWidth );
		final int tempX       = MathFunc.min ( x1 , x2 );
		final int scrollWidth = MathFunc.max ( x1 , x2 ) - tempX;
		final int topPos      = lineTopOffset ( line );
		// This overwrites the shared clipArea that renderGL set.
		clipArea.set ( tempX , yb - border , scrollWidth , outerHeight + 2 * border );
		spriteRenderer.renderText ( font , fontSize , true , true , renderedText , this.textAlign ,
								xb - scrollX , yb + topPos , clipArea , colorSelected , enabled ? 1 : fade );
	}

	/**
	 * Screen x where the text starts: viewport origin plus border; getTextY does the same for y.
	 */
	private final int resolveLocationRef ()
	{
		return getViewportInternal ().x + border;
	}

	private final int getTextY ()
	{
		return getViewportInternal ().y + border;
	}

	/**
	 * Any resize scrolls back to the start, and the next renderGL scrolls again as far as needed
	 * to show the caret.
	 */
	@Override
	protected void notifyEvent ( NotifyEvent event )
	{
		super.notifyEvent ( event );
		if ( event == NotifyEvent.resized )
		{
			scrollX = 0;
		}
	}

	/**
	 * The minimum size is the border on each side plus a content size. With auto packing, the
	 * content covers the reference background minus its scale-9 margins and the measured full
	 * text, including prepended and appended text. Without packing, a side is at least the font
	 * size, and the width one pixel more. Example: border 2 and a packed text area at x 0 with
	 * width 50 give 2 * 2 + 51 = 55.
	 */
	@Override
	protected void updateMinViewport ( Viewport dest )
	{
		final int border = getBorder ();
		int width  = 0;
		int height = 0;
		boolean autoPackWidth  = isAutoPackWidth ();
		boolean autoPackHeight = isAutoPackHeight ();
		final Sprite refBg = getRefBackground ();
		if ( refBg != null )
		{
			if ( autoPackWidth )
			{
				width = refBg.getWidth () - refBg.getScale9Width ();
			}
			if ( autoPackHeight )
			{
				height = refBg.getHeight () - refBg.getScale9Height ();
			}
		}
		// Content size is at least the full text, or one font size when not packed
		final IFont font = this.lastFont;
		if ( font != null )
		{
			final int fSize = getFontSizeForRender ( font );
			if ( autoPackWidth || autoPackHeight )
			{
				// Uses the static textSize and textArea shared by every TextField.
				fontPacket.set ( getFullText () , null , null , null , fSize , null , true , true );
				font.getTextSize ( textSize , fontPacket , true );
				textAlign.getTextArea ( textArea , textSize );
				if ( autoPackWidth )
				{
					width = MathFunc.max ( width , textArea.getWidth () + textArea.getX () + 1 );
				}
				if ( autoPackHeight )
				{
					height = MathFunc.max ( height , textArea.getHeight () + textArea.getY () );
				}
			}
			if ( !autoPackWidth )
			{
				width = MathFunc.max ( width , fSize + 1 );
			}
			if ( !autoPackHeight )
			{
				height = MathFunc.max ( height , fSize );
			}
		}
		dest.set ( 0 , 0 , 2 * border + width , 2 * border + height );
	}

	/**
	 * Shows the on-screen keyboard when an editable field gains focus. On any other focus change
	 * the keyboard is hidden unless the widget now holding focus is itself an editable TextField,
	 * so moving between editable fields leaves it up.
	 */
	@Override
	protected void onFocusChanged ( UI ui , FocusEvent event )
	{
		super.onFocusChanged ( ui , event );
		final UiListener uiListener = ui.getUiListener ();
		if ( uiListener == null )
		{
			return;
		}
		if ( event.isFocusGained ()
				&& isEditable () )
		{
			uiListener.showKeyboard ();
		}
		else
		{
			final Widget focus = ui.getFocus ();
			if ( !( focus instanceof TextField )
					|| !( (TextField) focus ).isEditable () )
			{
				uiListener.hideKeyboard ();
			}
		}
	}

	/**
	 * Dispatches on the key code. Editing and navigation codes act and return inside the switch,
	 * while the listed printable codes and the cases that fall through break out to the shortcut
	 * and typing code after it. Any code not listed returns false.
	 */
	@Override
	protected boolean onKeyPressed ( UI ui , KeyEvent event )
	{
		boolean returnValue = super.onKeyPressed ( ui , event );
		final boolean shift   = event.isShiftDown ();
		final boolean control = event.isControlDown ();
		final boolean alt     = event.isAltDown ();
		// Control together with Alt is treated as input rather than a shortcut, so such
		// combinations can still type characters.
		final boolean ctrl    = control && !alt;
		final boolean input   = !ctrl;
		final int     code    = event.getKeyCode ();
		char          ch      = event.getKeyChar ();
		final boolean valid   = ch != '\uffff';
		switch ( code )
		{
			// These cases fall through into the block below and then on to typing: a code of -1 or
			// 0 with a printable char, 10 in multiline mode with ch replaced by '\n', and 9 in
			// multiline mode.
			case -1:
			case 0:
				// Key without a code: control chars are ignored
				if ( Character.isISOControl ( ch ) )
				{
					return false;
				}
			case 10:
				if ( code == 10 )
				{
					// Enter inserts a line break only in multiline mode
					if ( !buffer.isMultiline )
					{
						return returnValue;
					}
					ch = '\n';
				}
			case 9:
				if ( code == 9
						&& !buffer.isMultiline )
				{
					return returnValue;
				}
			case 32:
			case 65:
			{
				if ( ctrl
						&& code == 65 )
				{
					// Select all
					final int lines    = buffer.lines.size ();
					final int lastLine = lines - 1;
					final int start    = 0;
					final int end      = lastLine;
					final int size     = buffer.lineLength ( lastLine );
					setSelection ( start , -1 , end , size );
					return true;
				}
				break;
			}
			// An existing selection is removed first. With none, a one-character range next to the
			// caret is built and removed, which joins two lines when it spans a line break.
			// Read-only fields only return the parent's result.
			case 3:
			case 8:
			case 12:
			case 127:
			{
				if ( !isEditable () )
				{
					return returnValue;
				}
				boolean valueChange = false;
				int line = caretPosition.x;
				int col = caretPosition.y;
				if ( deleteSelection () )
				{
					valueChange = true;
				}
				else if ( line >= 0
						&& col >= -1 )
				{
					// Example: on "hello" with the caret at (0, 2), the backward case moves
					// scratchStart to (0, 1), and deleteRange removes char index 2, an 'l',
					// leaving the caret at (0, 1).
					scratchStart.set ( line , col );
					scratchEnd.set ( line , col );
					if ( code == 127 )
					{
						// Delete removes the char after the caret
						moveCaretBy ( scratchEnd , 1 );
					}
					else
					{
						// Backspace removes the char before the caret
						moveCaretBy ( scratchStart , -1 );
					}
					if ( deleteRange ( scratchStart , scratchEnd ) )
					{
						valueChange = true;
					}
				}
				// The change fires with valueAdjusting set so listeners see it as a user edit.
				if ( valueChange )
				{
					valueAdjusting = true;
					updatePosition ();
					valueAdjusting = false;
				}
				return true;
			}
			// Moves one position back from the moving end, by word with control. With shift the
			// anchor stays and the selection grows or shrinks; without it the selection collapses
			// at the new position.
			case 37:
			{
				//
				// Get caret position
				//
				int line = caretPosition.x;
				int col = caretPosition.y;
				final int lastLine = selectionEnd.x;
				final int lastCol = selectionEnd.y;
				{
					if ( shift )
					{
						// shift + arrow selects
						// to the previous arrow
						// selection document.
						if ( control )
						{
							// move by word
							moveByWord ( scratchStart , lastLine , lastCol , -1 , true );
							setSelection ( line , col , scratchStart.x , scratchStart.y );
						}
						else
						{
							moveCaretTo ( true , lastLine , lastCol , false );
						}
					}
					else
					{
						if ( control )
						{
							moveByWord ( scratchStart , lastLine , lastCol , -1 , true );
							setViewportLocation ( scratchStart.x , scratchStart.y );
						}
						else
						{
							moveCaretTo ( false , lastLine , lastCol , false );
						}
					}
					return true;
				}
			}
			// Same as the backward case, moving one position or one word forward.
			case 39:
			{

				int line = caretPosition.x;
				int col = caretPosition.y;
				final int lastLine = selectionEnd.x;
				final int lastCol = selectionEnd.y;

				if ( shift )
				{
					// shift + arrow selects
					// to the previous arrow
					// selection document.
					if ( control )
					{
						// move by word
						moveByWord ( scratchStart , lastLine , lastCol , 1 , true );
						setSelection ( line , col , scratchStart.x , scratchStart.y );
					}
					else
					{

						moveCaretTo ( true , lastLine , lastCol , true );
					}
				}
				else
				{
					if ( control )
					{
						// move cursor by word
						moveByWord ( scratchStart , lastLine , lastCol , 1 , true );
						setViewportLocation ( scratchStart.x , scratchStart.y );
					}
					else
					{
						// move cursor by one char
						moveCaretTo ( false , lastLine , lastCol , true );
					}
				}
				return true;
			}
			// Moves up one line keeping the column, which setSelection clamps to the shorter line.
			// Without shift the move starts from the anchor, not the moving end.
			case 38:
			{
				final int line      = caretPosition.x;
				final int col       = caretPosition.y;
				final int lastLine  = selectionEnd.x;
				int       lastCol   = selectionEnd.y;
				if ( shift )
				{
					// shift + arrow selects
					// to the previous arrow
					// selection document.
					extendSelection ( lastLine - 1 , lastCol );
				}
				else
				{
					setViewportLocation ( line - 1 , col );
				}
				return true;
			}
			// Moves down one line, with the same rules as the upward case.
			case 40:
			{
				final int line = caretPosition.x;
				int       col  = caretPosition.y;
				final int lastLine  = selectionEnd.x;
				int       lastCol   = selectionEnd.y;
				if ( shift )
				{
					extendSelection ( lastLine + 1 , lastCol );
				}
				else
				{
					setViewportLocation ( line + 1 , col );
				}
				return true;
			}
			// In multiline mode moves up by visibleLineCount lines and returns the parent's
			// result; in single-line mode jumps to before the first char.
			case 33:
			{
				if ( buffer.isMultiline )
				{
					int col     = caretPosition.y;
					int lastLine = selectionEnd.x;
					int lastCol = selectionEnd.y;
					lastLine = lastLine - visibleLineCount;
					if ( shift )
					{
						extendSelection ( lastLine , lastCol );
					}
					else
					{
						setViewportLocation ( lastLine , col );
					}
					return returnValue;
				}
				else
				{
					if ( shift )
					{
						extendSelection ( 0 , -1 );
					}
					else
					{
						setViewportLocation ( 0 , -1 );
					}
					return true;
				}
			}
			// In multiline mode moves down by visibleLineCount lines; in single-line mode jumps
			// after the last char of the only line.
			case 34:
			{
				if ( buffer.isMultiline )
				{
					int caretCol = caretPosition.y;
					int lastLine = selectionEnd.x;
					int lastCol = selectionEnd.y;
					lastLine = lastLine + visibleLineCount;
					if ( shift )
					{
						extendSelection ( lastLine , lastCol );
					}
					else
					{
						setViewportLocation ( lastLine , caretCol );
					}
					return returnValue;
				}
				else
				{
					int len = buffer.lineLength ( 0 );
					if ( shift )
					{
						extendSelection ( 0 , len );
					}
					else
					{
						setViewportLocation ( 0 , len );
					}
					return true;
				}
			}
			// Printable keys and shortcuts, handled below
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 59:
			case 61:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 109:
			case 110:
			case 111:
			case 150:
			case 151:
			case 152:
			case 153:
			case 160:
			case 161:
			case 162:
			case 192:
			case 222:
			case 512:
			case 513:
			case 514:
			case 515:
			case 516:
			case 517:
			case 518:
			case 519:
			case 520:
			case 521:
			case 522:
			case 523:
				break;
			default:
				return false;
		}
		// Copy
		if ( ctrl
				&& code == 67 )
		{
			final String text = getCaretSelection ();
			if ( text != null )
			{
				Clipboard.copyOs ( text );
			}
			return true;
		}
		//
		// Paste text
		//
		if ( ctrl
				&& code == 86
				&& isEditable () )
		{
			final Object contents = Clipboard.pasteOs ();
			if ( contents instanceof String )
			{
				final String stringContent = buffer.lowercase ? ( (String) contents ).toLowerCase () : ( (String) contents );
				boolean valueChange = false;
				// Remove selection before inserting text
				if ( deleteSelection () )
				{
					valueChange = true;
				}
				int line = caretPosition.x;
				int col = caretPosition.y;
				// remaining is computed after the selection is removed, so replacing a selection
				// frees room for the pasted text.
				final int remaining = remainingLength ();
				// if some text is remaining
				final String insertText = stringContent.substring ( 0 , MathFunc.min ( stringContent.length () , MathFunc.max ( remaining , 0 ) ) );
				if ( insertText.length () > 0 )
				{
					// Insert text at caret position
					final int length = buffer.insert ( line , col + 1 , insertText );

					// The caret advances by the count insert returns, stepping across line breaks
					// through moveCaretBy.
					scratchStart.set ( line , col );
					moveCaretBy ( scratchStart , length );
					line = scratchStart.x;
					col = scratchStart.y;

					setViewportLocation ( line , col );
					valueChange = true;
				}
				if ( valueChange )
				{
					valueAdjusting = true;
					updatePosition ();
					valueAdjusting = false;
				}
			}
			return true;
		}
		// Cut
		if ( ctrl
				&& code == 88
				&& isEditable () )
		{
			// The selection is read before it is deleted; the clipboard is only written when
			// something was actually deleted.
			final String selected = getCaretSelection ();
			if ( deleteSelection () )
			{
				Clipboard.copyOs ( selected );
				valueAdjusting = true;
				updatePosition ();
				valueAdjusting = false;
			}
			return true;
		}
		// Typing
		if ( input
				&& isEditable () )
		{
			// Typing replaces the selection with the typed char when room remains. Example: line
			// "abcd" with the caret at (0, 1) and '\n' in multiline mode is split into "ab" and
			// "cd". moveCaretBy then steps from (0, 1) to column 2, past the end of "ab", which
			// moves it to (1, -1), before 'c'.
			boolean valueChange = false;
			if ( deleteSelection () )
			{
				valueChange = true;
			}
			int line = caretPosition.x;
			int col = caretPosition.y;
			final int remaining = remainingLength ();
			// Deleting a selection still counts as a change even when no char fits afterwards.
			if ( valid && remaining > 0 )
			{
				char typed = ch;
				if ( buffer.lowercase )
				{
					typed = Character.toLowerCase ( typed );
				}
				final int insertAt = col + 1;
				final StringBuilder lineText = buffer.lines.get ( line );
				int length;
				if ( typed == '\n' )
				{
					// A '\n' in single-line mode inserts nothing, and a length of 0 leaves the
					// caret where it is.
					if ( !buffer.isMultiline )
					{
						length = 0;
					}
					else
					{
						// Split the line at the caret
						final int lineLength = lineText.length ();
						if ( insertAt < lineLength )
						{
							final String rest = lineText.substring ( insertAt );
							lineText.delete ( insertAt , lineLength );
							buffer.lines.add ( line + 1 , new StringBuilder ( rest ) );
						}
						else
						{
							buffer.lines.add ( line + 1 , new StringBuilder () );
						}
						length = 1;
					}
				}
				else
				{
					lineText.insert ( insertAt , typed );
					length = 1;
				}

				scratchStart.set ( line , col );
				moveCaretBy ( scratchStart , length );
				line = scratchStart.x;
				col = scratchStart.y;

				setViewportLocation ( line , col );
				valueChange = true;
			}
			if ( valueChange )
			{
				valueAdjusting = true;
				updatePosition ();
				valueAdjusting = false;
			}
			return true;
		}
		return returnValue;
	}

	/**
	 * Finds the next word boundary from (line, column) in direction func, +1 or -1, and writes it
	 * to dest. Going back from before a line's first char jumps to the previous line. Going
	 * forward from its last char jumps before the first char of the next line, or stays put on the
	 * last line. Otherwise the adjacent char is classed as letter or digit, whitespace or
	 * punctuation and its run is skipped; forward moves also skip the whitespace after it.
	 */
	private void moveByWord ( Vec2i dest , int line , int column , final int func , final boolean camelCase )
	{
		if ( column < 0
				&& func < 0 )
		{
			// Before line start: go to the end of the previous line
			final int _line = line - 1;
			final int   len = buffer.lineLength ( _line );
			dest.set ( _line , len );
			return;
		}
		final int len = buffer.lineLength ( line );
		if ( column >= len - 1
				&& func > 0 )
		{
			// At line end: go to the start of the next line
			if ( buffer.isValidLine ( line + 1 ) )
			{
				dest.set ( line + 1 , -1 );
				return;
			}
			dest.set ( line , column );
			return;
		}
		final boolean down = func > 0;
		// grow/shrink
		final int             c         = down ? column + 1 : column;
		int                col = c;
		final char            first     = buffer.charAt2 ( line , col );
		if ( Character.isLetterOrDigit ( first ) )
		{
			// Is on alpha num
			col = findWordEnd ( col , line , len , func , camelCase );
			if ( down
					&& Character.isWhitespace ( buffer.safeCharAt ( line , col + func ) ) )
			{
				col = skipWhitespace ( col + func , line , len , func );
			}
		}
		else if ( Character.isWhitespace ( first ) )
		{
			// On whitespace
			col = skipWhitespace ( col , line , len , func );
			if ( !down )
			{
				// go to start of previous word
				if ( Character.isLetterOrDigit ( buffer.safeCharAt ( line , col + func ) ) )
				{
					col = findWordEnd ( col + func , line , len , func , camelCase );
				}
				else
				{
					col = skipPunctuation ( col + func , line , len , func );
				}
			}
		}
		else
		{
			// on punctuation
			col = skipPunctuation ( col , line , len , func );
			if ( down )
			{
				// skip to the next whitespace
				col = skipWhitespace ( col + func , line , len , func );
			}
		}
		// Backward results are the char index of a run's first char, so 1 is subtracted to give
		// the column just before it.
		if ( down )
		{
			dest.set ( line , col );
		}
		else
		{
			dest.set ( line , col - 1 );
		}
	}

	/**
	 * Scans from col in direction func while chars are letters or digits and returns the index of
	 * the last char of the run. With camelCase, a case change can also end the word. Example:
	 * forward on "HelloWorld" from 0, 'e' flips the case and uses up the one allowed change, and
	 * later letters push the count below zero. The flip at 'W' then returns 4, so the caret stops
	 * after 'o'.
	 */
	private final int findWordEnd ( int col , final int _line ,
			final int len , final int func , final boolean camelCase )
	{
		char second;
		int  alpha       = 0;
		final boolean      down        = func > 0;
		boolean            upper       = Character.isUpperCase ( buffer.charAt2 ( _line , col ) );
		// case changes still allowed inside the word
		int  changes     = upper && down || !upper && !down ? 1 : 0;
		for ( ; col >= 0 && col < len ; col += func )
		{
			second = buffer.charAt2 ( _line , col );
			if ( !Character.isLetterOrDigit ( second ) )
			{
				col -= func;
				break;
			}
			if ( camelCase
					&& Character.isUpperCase ( second ) != upper )
			{
				changes--;
				upper = !upper;
				if ( changes < 0 )
				{
					if ( down && !upper )
					{
						col--;
					}
					col -= func;
					return col;
				}
				if ( !down )
				{
					return col;
				}
			}
			alpha += 1;
			if ( down && alpha > 1 )
			{
				changes--;
			}
		}
		return col;
	}

	/**
	 * Both skip helpers return the index of the last char of the run; if the run reaches the line
	 * edge they return len or -1, one step outside it.
	 */
	private final int skipWhitespace ( int col , final int _line ,
			final int len , final int func )
	{
		char second;
		while ( col >= 0 && col < len )
		{
			second = buffer.charAt2 ( _line , col );
			if ( !Character.isWhitespace ( second ) )
			{
				col -= func;
				break;
			}
			col += func;
		}
		return col;
	}

	private final int skipPunctuation ( int col , final int _line , final int len , final int func )
	{
		char second;
		while ( col >= 0 && col < len )
		{
			second = buffer.charAt2 ( _line , col );
			if ( Character.isLetterOrDigit ( second ) ||
					Character.isWhitespace ( second ) )
			{
				col -= func;
				break;
			}
			col += func;
		}
		return col;
	}

	// Moves the position by func chars, wrapping across lines
	private final void moveCaretBy ( Vec2i dest , final int func )
	{
		int line = dest.x;
		int col = dest.y;
		final boolean down = MathFunc.sign ( func ) >= 0;
		final int nFunc = down ? 1 : -1;
		final int absFunc = MathFunc.abs ( func );
		// Steps one position at a time so a line break counts as one step. From the last column of
		// a line the next step lands at column -1 of the next line, and from column -1 a backward
		// step lands on the last column of the previous line. Before the first line it stops at
		// (0, -1).
		for ( int i = 0 ; i < absFunc ; ++i )
		{
			// An invalid line stops the walk and leaves the position where it got to.
			if ( !buffer.isValidLine ( line ) )
			{
				break;
			}
			col += nFunc;
			if ( col < -1 )
			{
				line--;
				if ( buffer.isValidLine ( line ) )
				{
					col = buffer.lineLength ( line ) - 1;
				}
				else
				{
					line = 0;
					col = -1;
				}
			}
			else if ( col >= buffer.lineLength ( line ) )
			{
				if ( buffer.isValidLine ( line + 1 ) )
				{
					line++;
					col = -1;
				}
			}
		}
		dest.set ( line , col );
	}

	// Moves one char from the given position, extending the selection or not
	private final void moveCaretTo ( final boolean extend , int line , int column , final boolean down )
	{
		scratchStart.set ( line , column );
		moveCaretBy ( scratchStart , down ? 1 : -1 );
		line = scratchStart.x;
		column = scratchStart.y;
		if ( extend )
		{
			extendSelection ( line , column );
		}
		else
		{
			setViewportLocation ( line , column );
		}
	}

	/**
	 * Collapses the selection to one position, which setSelection then clamps.
	 */
	private final void setViewportLocation ( final int line , final int column )
	{
		setSelection ( line , column , line , column );
	}

	/**
	 * Moves only the selection end and keeps the anchor.
	 */
	private final void extendSelection ( final int line , final int column )
	{
		setSelection ( caretPosition.x , caretPosition.y , line , column );
	}

	/**
	 * Central setter for both ends. Each line is clamped to 0..lines-1 and each column to
	 * -1..lineLength-1, except that with no lines a negative line gives (-1, -1). Example: (5, 9)
	 * on two lines whose second has 3 chars becomes (1, 2). Afterwards the blink restarts and all
	 * pixel offsets are remeasured.
	 */
	private final void setSelection ( final int line1 , final int column1 , final int line2 , final int column2 )
	{
		final int rows = buffer.lines.size ();

		if ( rows == 0
				&& line1 < 0 )
		{
			caretPosition.set ( -1 , -1 );
		}
		else
		{
			int     l  = line1;
			if ( l < 0 )
			{
				l = 0;
			}
			else if ( l >= rows )
			{
				l = rows - 1;
			}
			int lineLen = buffer.lineLength ( l );
			int     c   = column1;
			if ( c < 0 )
			{
				c = -1;
			}
			else if ( c >= lineLen )
			{
				c = lineLen - 1;
			}
			caretPosition.set ( l , c );
		}

		if ( rows == 0
				&& line2 < 0 )
		{
			selectionEnd.set ( -1 , -1 );
		}
		else
		{
			int     l  = line2;
			if ( l < 0 )
			{
				l = 0;
			}
			else if ( l >= rows )
			{
				l = rows - 1;
			}
			int lineLen = buffer.lineLength ( l );
			int     c   = column2;
			if ( c < 0 )
			{
				c = -1;
			}
			else if ( c >= lineLen )
			{
				c = lineLen - 1;
			}
			selectionEnd.set ( l , c );
		}
		this.blinkTime = -1;
		updateMetrics ();
	}

	// Recomputes display text, text widths and caret offsets
	private final void updateMetrics ()
	{
		displayText = buffer.toString ();
		// An empty buffer shows the default display, and that text is what textWidth then
		// measures.
		if ( displayText.isEmpty ()
				&& defaultDisplay != null )
		{
			displayText = defaultDisplay.toString ();
		}
		final IFont font = this.lastFont;
		// Without a font every width and offset falls back to 0.
		if ( font == null )
		{
			textWidth = 0;
			prependWidth = 0;
			caretStartX = 0;
			selectionEndX = 0;
			caretOffsetY = 0;
		}
		else
		{
			final int fSize = getFontSizeForRender ( font );

			this.prependWidth = 0;
			// Prepended text is measured only in single-line mode, matching renderGL, which only
			// draws it there.
			if ( !buffer.isMultiline
					&& this.prepender != null )
			{
				fontPacket.set ( this.prepender , null , null , null , fSize , null , true , true );
				this.prependWidth = font.getTextSize ( this.measureSize , fontPacket , true ).getWidth ();
			}
			fontPacket.set ( this.displayText , null , null , null , fSize , null , true , true );
			this.textWidth = font.getTextSize ( this.measureSize , fontPacket , true ).getWidth ();
			updateCaretMetrics ( font , fSize , caretPosition , false );
			updateCaretMetrics ( font , fSize , selectionEnd , true );
		}
	}

	/**
	 * Measures the line's text up to and including column to get the pixel x of a position. Only
	 * the selection end also stores its line's vertical offset, which places the caret.
	 */
	private final void updateCaretMetrics ( IFont font , final int fSize , final Vec2i caret , final boolean extra )
	{
		int line = caret.x;
		int column = caret.y;
		final String caretText = buffer.textBetween ( line , 0 , line , column + 1 );

		int caretBegin = 0;
		int  top         = 0;
		if ( caretText != null )
		{
			fontPacket.set ( caretText , null , null , null , fSize , null , true , true );
			caretBegin = font.getTextSize ( this.measureSize , fontPacket , true ).getWidth ();
			top = lineTopOffset ( line );
		}

		if ( extra )
		{
			this.selectionEndX = caretBegin;
			this.caretOffsetY = top;
		}
		else
		{
			this.caretStartX = caretBegin;
		}
	}

	public final String getCaretSelection ()
	{
		return getRange ( caretPosition , selectionEnd );
	}

	/**
	 * Returns the text between two positions given in either order, turning columns into char
	 * indexes by adding 1.
	 */
	public final String getRange ( final Vec2i extremity1 , final Vec2i extremity2 )
	{
		int line1 = extremity1.x;
		int column1 = extremity1.y;
		int line2 = extremity2.x;
		int column2 = extremity2.y;
		if ( !TextBuffer.isNotBefore ( line1 , column1 , line2 , column2 ) )
		{
			int tl = line1;
			int tc = column1;
			line1 = line2;
			column1 = column2;
			line2 = tl;
			column2 = tc;
		}
		return buffer.textBetween ( line1 , column1 + 1 , line2 , column2 + 1 );
	}

	private final boolean deleteSelection ()
	{
		return deleteRange ( caretPosition , selectionEnd );
	}

	/**
	 * Deletes the text between two positions, ordering them first. When they came reversed, the
	 * ordered values are written back into both vectors, which may be caretPosition and
	 * selectionEnd. Example: on "hello" with ends (0, 0) and (0, 3), chars 1 to 3 go, leaving
	 * "ho". Returns true only when text was removed, after collapsing the caret to the earlier
	 * end.
	 */
	private final boolean deleteRange ( final Vec2i extremity1 , final Vec2i extremity2 )
	{
		int line1 = extremity1.x;
		int column1 = extremity1.y;
		int line2 = extremity2.x;
		int column2 = extremity2.y;
		if ( !TextBuffer.isNotBefore ( line1 , column1 , line2 , column2 ) )
		{
			// swap
			int tl = line1;
			int tc = column1;
			line1 = line2;
			column1 = column2;
			line2 = tl;
			column2 = tc;
			extremity1.set ( line1 , column1 );
			extremity2.set ( line2 , column2 );
		}
		boolean result = false;
		int c1 = column1 + 1;
		int c2 = column2 + 1;
		if ( buffer.isOrdered ( line1 , c1 , line2 , c2 ) )
		{
			final StringBuilder firstLine = buffer.lines.get ( line1 );
			if ( line1 != line2 )
			{
				StringBuilder secondLine = buffer.lines.get ( line2 );
				// Removing index line1 + 1 repeatedly drops every line up to line2; secondLine was
				// fetched beforehand so its tail can still be appended to the first line.
				for ( int l = line1 + 1 ; l <= line2 ; ++l )
				{
					// not - 1 because #size is modified
					buffer.lines.remove ( line1 + 1 );
				}
				firstLine.delete ( c1 , firstLine.length () );
				secondLine.delete ( 0 , c2 );
				firstLine.append ( secondLine );
				result = true;
			}
			else
			{
				if ( c2 != c1 )
				{
					firstLine.delete ( c1 , c2 );
					result = true;
				}
			}
		}
		if ( result )
		{
			setViewportLocation ( line1 , column1 );
			result = true;
		}
		return result;
	}

	/**
	 * A double click selects the word at the position, without camel-case splitting. A single
	 * click moves the caret only when no press is recorded, since onMousePressed already placed
	 * it. pressX is cleared on every click, which ends dragging.
	 */
	@Override
	protected boolean onMouseClicked ( UI ui , MouseEvent event )
	{
		final boolean result = super.onMouseClicked ( ui , event );
		if ( event.getButton () == 1 )
		{
			int y   = event.getY ();
			int line = lineAt ( y );
			if ( !buffer.isValidLine ( line ) )
			{
				pressX = -1;
				return result;
			}
			int x = event.getX ();
			int col = columnAt ( x , line );
			if ( event.getClickCount () >= 2 )
			{
				moveByWord ( scratchStart , line , col , -1 , false );
				moveByWord ( scratchEnd , line , col + 1 , 1 , false );
				setSelection ( scratchStart.x , scratchStart.y , scratchEnd.x , scratchEnd.y );
				pressX = -1;
				return true;
			}
			if ( pressX == -1 )
			{
				setViewportLocation ( line , col );
				pressX = -1;
				return true;
			}
		}
		pressX = -1;
		return result;
	}

	@Override
	protected void onMouseExited ( UI ui , MouseEvent event )
	{
		super.onMouseExited ( ui , event );
		this.pressX = -1;
	}

	/**
	 * Records the press x so drags extend the selection; shift extends the selection to the
	 * pressed position, otherwise the caret moves there.
	 */
	@Override
	protected boolean onMousePressed ( UI ui , MouseEvent event )
	{
		final boolean result = super.onMousePressed ( ui , event );
		if ( event.getButton () == 1 )
		{
			this.pressX = event.getX ();
			int line = lineAt ( event.getY () );
			if ( buffer.isValidLine ( line ) )
			{
				int col = columnAt ( event.getX () , line );
				if ( event.isShiftDown () )
				{
					extendSelection ( line , col );
				}
				else
				{
					setViewportLocation ( line , col );
				}
			}
		}
		return result;
	}

	@Override
	protected boolean onMouseDragged ( UI ui , MouseEvent event )
	{
		boolean result = super.onMouseDragged ( ui , event );
		if ( pressX != -1 )
		{
			if ( !buffer.isMultiline )
			{
				extendSelection ( 0 , columnAt ( event.getX () , 0 ) );
				result = true;
			}
			else
			{
				int _line = lineAt ( event.getY () );
				if ( buffer.isValidLine ( _line ) )
				{
					int _col = columnAt ( event.getX () , _line );
					extendSelection ( _line , _col );
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Converts a screen y to a line index: -1 without a font, otherwise at least 0.
	 */
	private final int lineAt ( final int y )
	{
		if ( lastFont == null )
		{
			return -1;
		}
		int returnValue = lineAtOffset ( y - getTextY () );
		if ( returnValue < 0 )
		{
			returnValue = 0;
		}
		return returnValue;
	}

	// Returns the column of the last char before x on the line
	private final int columnAt ( final int x , final int line )
	{
		final IFont font = this.lastFont;
		if ( font == null )
		{
			return -1;
		}
		final int fSize = getFontSizeForRender ( font );

		// x is made relative to the value text by adding the scroll and removing the prepended
		// width, and clamped at 0. The rounded font.trim result is then reduced by 1 into the
		// column convention.
		final int column  = MathFunc.max ( x - resolveLocationRef () + scrollX - prependWidth , 0 );
		final StringBuilder lineSource  = buffer.isValidLine ( line ) ? buffer.lines.get ( line ) : null;

		final String trimmedText = lineSource == null ? null : lineSource.toString ();

		final int c = Math.round ( font.trim ( trimmedText , fSize , column ) );
		return c - 1;

	}

	// Vertical offset of a line, the last line being at 0
	private final int lineTopOffset ( final int line )
	{
		IFont font = this.lastFont;
		if ( font == null )
		{
			return 0;
		}
		int fSize = getFontSizeForRender ( font );
		float lineH = font.getLineHeight ( fSize );
		return Math.round ( ( buffer.lines.size () - 1 - line ) * lineH );
	}

	private final int lineAtOffset ( final int offset )
	{
		IFont font = this.lastFont;
		if ( font == null )
		{
			return 0;
		}
		int fSize = getFontSizeForRender ( font );
		float lineH = font.getLineHeight ( fSize );
		return MathFunc.max ( buffer.lines.size () - 1 - (int) ( offset / lineH ) , 0 );
	}

	@Override
	public final int getStepForHorizontalScrolling ()
	{
		return -1;
	}

	/**
	 * One vertical scroll step is one rounded line height, or -1 without a font.
	 */
	@Override
	public final int getStepForVerticalScrolling ()
	{
		int scroll = -1;
		IFont font = this.lastFont;
		if ( font != null )
		{
			scroll = Math.round ( font.getLineHeight ( getFontSizeForRender ( font ) ) );
		}
		return scroll;
	}

	/**
	 * Compares by reference, so only a different object triggers a resize.
	 */
	public final void setDefaultDisplay ( final Object defaultDisplay )
	{
		if ( this.defaultDisplay != defaultDisplay )
		{
			this.defaultDisplay = defaultDisplay;
			requestResize ();
		}
	}

	/**
	 * Null becomes empty, and unchanged text does nothing. New text is cut to a positive
	 * maxLength, lowercased if required and inserted into one empty line. The caret goes to the
	 * end of the last line, its line index clamped by setSelection. The change fires without
	 * valueAdjusting.
	 */
	public final void setText ( String text )
	{
		if ( text == null )
		{
			text = "";
		}
		if ( !getText ().equals ( text ) )
		{
			if ( this.maxLength > 0 )
			{
				text = text.substring ( 0 , MathFunc.min ( text.length () , (int) this.maxLength ) );
			}
			if ( buffer.lowercase )
			{
				text = text.toLowerCase ();
			}
			buffer.lines.clear ();
			buffer.lines.add ( new StringBuilder () );
			buffer.insert ( 0 , 0 , text );
			setViewportLocation ( buffer.lines.size () , buffer.lineLength ( buffer.lines.size () - 1 ) - 1 );
			scrollX = 0;
			requestResize ();
		}
	}

	public final String getText ()
	{
		return buffer.toString ();
	}

	/**
	 * Any Throwable from parsing replaces the text with the fallback's string form and returns the
	 * fallback; the double and int variants below do the same.
	 */
	public final float getTextAsFloatOrSet ( final float isNothing )
	{
		try
		{
			return ParserUtils.parseFloat ( getText () );
		}
		catch ( final Throwable e )
		{
			setText ( Float.toString ( isNothing ) );
			return isNothing;
		}
	}

	public final double getTextAsDoubleOrSet ( final double isNothing )
	{
		try
		{
			return ParserUtils.parseDouble ( getText () );
		}
		catch ( final Throwable e )
		{
			setText ( Double.toString ( isNothing ) );
			return isNothing;
		}
	}

	public final int getTextAsIntOrSet ( final int isNothing )
	{
		try
		{
			return ParserUtils.parseInt ( getText () );
		}
		catch ( final Throwable e )
		{
			setText ( Integer.toString ( isNothing ) );
			return isNothing;
		}
	}

	/**
	 * Prepended and appended text are only part of the full text in single-line mode.
	 */
	public final String getFullText ()
	{
		String fullText = getText ();
		if ( !buffer.isMultiline )
		{
			if ( this.prepender != null )
			{
				fullText = this.prepender + fullText;
			}
			if ( this.appender != null )
			{
				fullText = fullText + this.appender;
			}
		}
		return fullText;
	}

	private String displayText = "";

	public final String getPrepender ()
	{
		return this.prepender;
	}

	/**
	 * An empty string is stored as null, so renderGL and updateMetrics skip it.
	 */
	public void setPrepender ( String prepender )
	{
		if ( prepender != null
				&& prepender.length () == 0 )
		{
			prepender = null;
		}
		this.prepender = prepender;
		updateMetrics ();
	}

	public final String getAppender ()
	{
		return this.appender;
	}

	/**
	 * Same empty-to-null rule as setPrepender.
	 */
	public void setAppender ( String appender )
	{
		if ( appender != null
				&& appender.length () == 0 )
		{
			appender = null;
		}
		this.appender = appender;
	}

	public final void setEditable ( final boolean edit )
	{
		this.editable = edit;
	}

	public final boolean isEditable ()
	{
		return this.editable;
	}

	private int     maxLength;

	/**
	 * A positive limit shorter than the current text truncates it through setText; a limit of 0 or
	 * below leaves the text untouched.
	 */
	public final void setMaxLength ( final int maxLength )
	{
		if ( this.maxLength != maxLength )
		{
			this.maxLength = maxLength;
			final int length = buffer.length2 ();
			if ( maxLength > 0
					&& length > maxLength )
			{
				setText ( getText ().substring ( 0 , maxLength ) );
			}
		}
	}

	public final int getMaxLength ()
	{
		return this.maxLength;
	}

	/**
	 * Example: maxLength 10 with 7 chars gives 3; a negative maxLength gives Integer.MAX_VALUE,
	 * and the result can be negative when the text is already longer.
	 */
	private final int remainingLength ()
	{
		int remaining = Integer.MAX_VALUE;
		if ( maxLength >= 0 )
		{
			remaining = (int) ( maxLength - buffer.length2 () );
		}
		return remaining;
	}

	public final void setBorder ( final int border )
	{
		this.border = (border);
	}

	public final int getBorder ()
	{
		return this.border;
	}

	/**
	 * Enables the delayed change firing handled by updatePosition and update.
	 */
	public final void setDelayEvents ( final boolean notify )
	{
		this.delayEvents = notify;
	}

	public final boolean isDelayEvents ()
	{
		return this.delayEvents;
	}

	public final Sprite getCaret ()
	{
		return this.caret;
	}

	public final void setCaret ( final Sprite caret )
	{
		this.caret = caret;
	}

	/**
	 * Copies the components into the existing array, so an array already returned by getColor sees
	 * the change.
	 */
	public final void setColor ( final Color4 c )
	{
		this.color[0] = c.r;
		this.color[1] = c.g;
		this.color[2] = c.b;
		this.color[3] = c.a;
	}

	public final float[] getColor ()
	{
		return this.color;
	}

	public final void setColorSelected ( final Color4 color )
	{
		this.colorSelected[0] = color.r;
		this.colorSelected[1] = color.g;
		this.colorSelected[2] = color.b;
		this.colorSelected[3] = color.a;
	}

	public final float[] getColorSelected ()
	{
		return this.colorSelected;
	}

	/**
	 * Stores a new array, or null so no background is drawn behind an unfocused selection; the
	 * setters below follow the same pattern.
	 */
	public final void setColorSelectedBack ( final Color4 c )
	{
		if ( c != null )
		{
			colorSelectedBack = new float[] { c.r , c.g , c.b , c.a };
		}
		else
		{
			colorSelectedBack = null;
		}
	}

	public final float[] getColorSelectedBack ()
	{
		return colorSelectedBack;
	}

	public final void setColorSelectedBackFocus ( final Color4 c )
	{
		if ( c != null )
		{
			colorSelectedBackFocus = new float[] { c.r , c.g , c.b , c.a };
		}
		else
		{
			colorSelectedBackFocus = null;
		}
	}

	public final float[] getColorSelectedBackFocus ()
	{
		return colorSelectedBackFocus;
	}

	/**
	 * Null disables the hover colour, so renderGL falls back to the base colour.
	 */
	public final void setColorOver ( final Color4 c )
	{
		if ( c != null )
		{
			colorOver = new float[] { c.r , c.g , c.b , c.a };
		}
		else
		{
			colorOver = null;
		}
	}

	public final float[] getColorOver ()
	{
		return colorOver;
	}

	public final void setColorFocus ( final Color4 c )
	{
		if ( c != null )
		{
			colorFocus = new float[] { c.r , c.g , c.b , c.a };
		}
		else
		{
			colorFocus = null;
		}
	}

	public final float[] getColorFocus ()
	{
		return colorFocus;
	}

	/**
	 * Scratch objects shared by all TextField instances and overwritten by each render and
	 * measurement.
	 */
	private static final Area        clipArea  = new Area ();
	private static final TextSize    textSize  = new TextSize ( 0 , 0 , 0 , 0 );
	private static final TextArea    textArea  = new TextArea ( 0 , 0 , 0 , 0 , 0 , 0 );

	public final boolean isValueAdjusting ()
	{
		return valueAdjusting;
	}

	/**
	 * Turning multiline off joins all lines into the first, separated by one space, so "ab" and
	 * "cd" become "ab cd". It then re-clamps both selection ends to that line.
	 */
	public final void setMultipleLine ( boolean escapeChar )
	{
		buffer.isMultiline = escapeChar;
		if ( !escapeChar )
		{
			// Join all lines into the first one
			final StringBuilder lastLine = buffer.lines.get ( 0 );
			while ( buffer.lines.size () > 1 )
			{
				lastLine.append ( ' ' );
				lastLine.append ( buffer.lines.remove ( 1 ) );
			}
			setSelection ( caretPosition.x , caretPosition.y , selectionEnd.x , selectionEnd.y );
		}
	}

	public final boolean isMultipleLine ()
	{
		return buffer.isMultiline;
	}

	/**
	 * Lowercasing replaces each line with a new lowercased StringBuilder; turning it off leaves
	 * the text as it is.
	 */
	public final void setLowerCase ( boolean lowercase )
	{
		buffer.lowercase = lowercase;
		if ( lowercase )
		{
			for ( int i = 0 ; i < buffer.lines.size () ; i += 1 )
			{
				final StringBuilder sb = buffer.lines.get ( i );
				buffer.lines.set ( i , new StringBuilder ( sb.toString ().toLowerCase () ) );
			}
		}
	}

	public final boolean isLowerCase ()
	{
		return buffer.lowercase;
	}

	/**
	 * Only a different name is stored, and fontChangeId is then zeroed.
	 */
	public void setFontName ( String fontName )
	{
		if ( !Objects.equals ( this.fontName , fontName ) )
		{
			this.fontName = fontName;
			this.fontChangeId = 0;
		}
	}

	public final String getFontName ()
	{
		return this.fontName;
	}

	public final int getFontSize ()
	{
		return fontSize;
	}

	public final void setFontSize ( int fontSize )
	{
		this.fontSize = (fontSize);
	}
}
