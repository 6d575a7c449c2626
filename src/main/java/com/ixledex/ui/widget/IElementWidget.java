package com.ixledex.ui.widget;

/** Makes the widget that shows an element of a List, reads the element back and shows its selection state. */
public interface IElementWidget<L, E> {
	Widget createWidgetFromElement(L list, int index, E element);

	E getElementFromWidget(L list, int index);

	void updateElementWidgetState(L list, int index, List.ElementState state);
}
