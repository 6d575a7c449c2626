package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.UI;

import java.util.Arrays;

/**
 * A panel showing one widget per element, made by its IElementWidget, in rows of
 * numElementsPerRow (left to right, then downwards). One element may be pre-selected (under the
 * mouse, or moved with the arrow keys) and one selected (clicked, or Enter on the pre-selected
 * one). Selecting fires the action; isValueAdjusting tells whether the user made the selection.
 */
public class List<E> extends Panel {
	public static enum ElementState {
		unselected, preSelected, selected
	}

	/** Without a set element widget, each element is a label of its text, pressed-looking when selected or pointed. */
	private IElementWidget<List<E>, E> elementWidget = new ListElementLabel<>() {
		@Override
		public void updateElementWidgetState(final List<E> list, final int index, final ElementState state) {
			list.getWidget(index).setStyle(state == ElementState.unselected ? "buttonUp-default" : "buttonDown-default");
		}
	};
	private Object[] elements = new Object[0];
	private int numElementsPerRow = 1;
	private int selected = -1;
	private int preSelected = -1;
	private int hovered = -1;
	private boolean valueAdjusting;

	public List() {
		setLayout(new GridLayout() {
			@Override
			protected int getColumn(final Widget widget, final int index) {
				return index % List.this.numElementsPerRow;
			}

			@Override
			protected int getRow(final Widget widget, final int index) {
				return -(index / List.this.numElementsPerRow);
			}
		});
	}

	public final void setElementWidget(final IElementWidget<List<E>, E> elementWidget) {
		this.elementWidget = elementWidget;
	}

	/**
	 * Replaces the elements and their widgets and clears the selection. A single array argument is
	 * taken as the elements themselves, as Java callers pass it.
	 */
	public final synchronized void setElements(final Object... elements) {
		final Object[] es = elements.length == 1 && elements[0] instanceof Object[] ? (Object[]) elements[0] : elements;
		removeAll();
		this.elements = es.clone();
		for (int i = 0; i < es.length; i++) {
			add(this.elementWidget.createWidgetFromElement(this, i, getElement(i)));
			this.elementWidget.updateElementWidgetState(this, i, ElementState.unselected);
		}
	}

	@Override
	public synchronized void removeAll() {
		super.removeAll();
		this.elements = new Object[0];
		this.selected = -1;
		this.preSelected = -1;
		this.hovered = -1;
	}

	public final int getNumElements() {
		return this.elements.length;
	}

	@SuppressWarnings("unchecked")
	public final E getElement(final int index) {
		return (E) this.elements[index];
	}

	/** null when nothing is selected */
	public final E getSelectedElement() {
		final int s = this.selected;
		return s >= 0 && s < this.elements.length ? getElement(s) : null;
	}

	/** Selects the first equal element and fires the action, with isValueAdjusting false. */
	public final void setSelectedElement(final E element) {
		final int index = Arrays.asList(this.elements).indexOf(element);
		if (index >= 0) {
			setStates(index, index);
			fireAction(UI.current(), new ActionEvent(this, 1001, System.currentTimeMillis(), COMMAND_UNKNOWN, 0), COMMAND_UNKNOWN);
		}
	}

	public final void setElementEnabled(final int index, final boolean enabled) {
		getWidget(index).setEnabled(enabled);
	}

	public final void setNumElementsPerRow(final int num) {
		if (num > 0 && num != this.numElementsPerRow) {
			this.numElementsPerRow = num;
			notifyEventDelay(NotifyEvent.resizeSync);
		}
	}

	public final boolean isValueAdjusting() {
		return this.valueAdjusting;
	}

	@Override
	public boolean addActionListener(final ActionListener l) {
		return super.addActionListener(l);
	}

	/** The user picked the element at index: it becomes selected and pre-selected, and the action fires. */
	public void actionOn(final UI ui, final InputEvent event, final int index) {
		if (index < 0 || index >= getNumWidgets() || !getWidget(index).isEnabled()) {
			return;
		}
		setStates(index, index);
		this.valueAdjusting = true;
		try {
			fireAction(ui, event, COMMAND_MOUSE_CLICK);
		}
		finally {
			this.valueAdjusting = false;
		}
	}

	private void setStates(final int selected, final int preSelected) {
		final int oldSelected = this.selected;
		final int oldPreSelected = this.preSelected;
		this.selected = selected;
		this.preSelected = preSelected;
		for (final int i : new int[] {oldSelected, oldPreSelected, selected, preSelected}) {
			if (i >= 0 && i < getNumWidgets() && this.elementWidget != null) {
				this.elementWidget.updateElementWidgetState(this, i,
						i == this.selected ? ElementState.selected : i == this.preSelected ? ElementState.preSelected : ElementState.unselected);
			}
		}
	}

	/** The element under the mouse becomes pre-selected when the mouse moves onto it. */
	@Override
	public void update(final UI ui, final long time) {
		int over = -1;
		for (int i = 0; i < getNumWidgets() && over < 0; i++) {
			over = getWidget(i).isMouseOver() ? i : -1;
		}
		if (over != this.hovered) {
			this.hovered = over;
			if (over >= 0) {
				setStates(this.selected, over);
			}
		}
		super.update(ui, time);
	}

	/** Arrows move the pre-selection, up and down by a row; Enter picks the pre-selected element. */
	@Override
	protected boolean onKeyPressed(final UI ui, final KeyEvent event) {
		final int n = getNumWidgets();
		final int p = this.preSelected;
		final int to;
		switch (event.getKeyCode()) {
			case 37: to = p - 1; break; // left
			case 39: to = p + 1; break; // right
			case 38: to = p - this.numElementsPerRow; break; // up
			case 40: to = p < 0 ? 0 : p + this.numElementsPerRow; break; // down
			case 10: // enter
				if (p < 0) {
					return false;
				}
				actionOn(ui, event, p);
				return true;
			default:
				return super.onKeyPressed(ui, event);
		}
		if (n > 0 && to != p) {
			setStates(this.selected, Math.max(0, Math.min(n - 1, to)));
		}
		return n > 0;
	}
}
