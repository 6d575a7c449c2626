package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.UI;

/** Shows each element of a List as a label of its text; clicking the label picks the element. */
public abstract class ListElementLabel<E> implements IElementWidget<List<E>, E> {
	@Override
	public Widget createWidgetFromElement(final List<E> list, final int index, final E element) {
		return new Label(element) {
			@Override
			protected void onActionPerformed(final UI ui, final ActionEvent e) {
				list.actionOn(ui, e, index);
			}
		};
	}

	@Override
	public E getElementFromWidget(final List<E> list, final int index) {
		return list.getElement(index);
	}
}
