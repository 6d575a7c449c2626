/*
 * Drives UI widgets without a renderer. Each test builds a root panel of fixed size and calls
 * settle() to run update ticks, then checks the results. Areas are checked in screen coordinates
 * with y counted from the bottom. Listeners append to the shared heard list, and JUnit creates a
 * new instance, and so a new list, for each test.
 */
package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.anim.CyclicIntValue;
import com.ixledex.ui.anim.FadeValue;
import com.ixledex.ui.anim.Fader;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.LinearLayout;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.ListElementLabel;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class WidgetTest {
	private final UI ui = new UI(new Theme(), null);
	private final java.util.List<String> heard = new ArrayList<>();

	/**
	 * Zero insets and a forced size make child areas start at 0 and fill exactly width by height.
	 */
	private <P extends Panel> P root(final P root, final int width, final int height) {
		root.setInsets(0, 0, 0, 0);
		root.forceSize(width, height);
		this.ui.setContents(root);
		return root;
	}

	/**
	 * Ten update ticks of 16 over a 200x100 viewport apply pending layout and focus changes before
	 * the asserts.
	 */
	private void settle() {
		for (int i = 0; i < 10; i++) {
			this.ui.update(null, new Viewport(0, 0, 200, 100), 16);
		}
	}

	private static Widget add(final Panel parent, final Widget widget, final int w, final int h) {
		widget.setSize(w, h);
		parent.add(widget);
		return widget;
	}

	private static void assertArea(final Widget w, final int... area) {
		final Viewport v = w.getViewport();
		// The order is x, y, width, height.
		assertArrayEquals(area, new int[] {v.x, v.y, v.width, v.height});
	}

	@Test
	public void layoutsShareSpareRoomByWeightAndPlaceByAnchorOrFill() {
		final Panel grid = root(new Panel(), 200, 100);
		grid.setLayout(new GridLayout());
		final Widget a = add(grid, new Widget(), 50, 20);
		a.getConstraint().setWeightX(1).setFillWidth(true);
		final Widget b = add(grid, new Widget(), 30, 40);
		b.getConstraint().setGrid(1, 0).setWeightX(3);
		final Widget c = add(grid, new Widget(), 10, 10);
		c.getConstraint().setGrid(0, -1).setAnchor(Anchor.Left);
		settle();
		// columns 50 + 30 get 30 and 90 more; rows 40 + 10 have no weight and are centred, 25 from the top
		assertArea(a, 0, 45, 80, 20);
		// b is 30 wide, centred in column 1: 80 + (120 - 30) / 2 = 125.
		assertArea(b, 125, 35, 30, 40);
		assertArea(c, 0, 25, 10, 10);

		final Panel column = root(new Panel(), 100, 100);
		column.setLayout(new LinearLayout(Orientation.verticalDown));
		final Widget top = add(column, new Widget(), 20, 10);
		final Widget middle = add(column, new Widget(), 20, 10);
		middle.getConstraint().setWeightY(1).setFill(true, true);
		final Widget bottom = add(column, new Widget(), 20, 10);
		// The hidden widget takes no space. The three visible ones use 30 of 100, so middle gets
		// 10 + 70 = 80. Everything is centred at x (100 - 20) / 2 = 40.
		add(column, new Widget(), 20, 10).setVisible(false);
		settle();
		assertArea(top, 40, 90, 20, 10);
		assertArea(middle, 40, 10, 20, 80);
		assertArea(bottom, 40, 0, 20, 10);
	}

	@Test
	public void focusTraversalSkipsHiddenWidgetsAndEntersPanels() {
		final Panel root = root(new Panel(), 200, 100);
		final Button first = new Button();
		final Panel inner = new Panel();
		final Button second = new Button();
		final Button hidden = new Button();
		final Button last = new Button();
		// Tab order is first, inner (a plain Widget, then second), hidden, last.
		for (final Widget w : new Widget[] {first, inner, hidden, last}) {
			root.add(w);
		}
		inner.add(new Widget());
		inner.add(second);
		hidden.setVisible(false);
		this.ui.setFocus(first);
		settle();
		// Moving forward from first enters inner and skips the plain Widget.
		assertSame(second, first.focusTraversal(false));
		this.ui.setFocus(second);
		settle();
		assertFalse(first.hasFocus());
		// hidden is skipped. Going backward from second reaches first.
		assertSame(last, second.focusTraversal(false));
		assertSame(first, second.focusTraversal(true));
		this.ui.setFocus(last);
		settle();
		// Traversal ends at the last widget instead of wrapping around.
		assertNull(last.focusTraversal(false));
	}

	@Test
	public void listMovesPreSelectionByRowsAndSelectsOnEnter() {
		final List<String> list = new List<>();
		root(new Panel(), 200, 100).add(list);
		final Map<Integer, List.ElementState> states = new HashMap<>();
		list.setElementWidget(new ListElementLabel<String>() {
			@Override
			public void updateElementWidgetState(final List<String> l, final int index, final List.ElementState state) {
				states.put(index, state);
			}
		});
		// The listener logs the selected element and appends "!" only when the selection is not
		// adjusting.
		list.addActionListener(e -> this.heard.add(list.getSelectedElement() + (list.isValueAdjusting() ? "" : "!")));
		list.setNumElementsPerRow(3);
		// With three per row, a b c form the top row and d e the row below, so d sits under a.
		list.setElements(new Object[] {"a", "b", "c", "d", "e"});
		list.setFocusable(true);
		this.ui.setFocus(list);
		settle();
		assertEquals(List.ElementState.unselected, states.get(4));
		assertEquals(list.getWidget(0).getLocationXOnScreen(), list.getWidget(3).getLocationXOnScreen());
		assertTrue(list.getWidget(3).getLocationYOnScreen() < list.getWidget(0).getLocationYOnScreen());
		for (final int key : new int[] {40, 40, 39, 39, 38}) { // down, down, right, right (stops at the end), up
			// Whatever the start, the final up moves from index 4 to index 1, three elements back,
			// which is one row up.
			list.keyPressed(this.ui, new KeyEvent(list, 401, 0, 0, key, '\0'));
		}
		assertEquals(List.ElementState.preSelected, states.get(1));
		assertEquals(List.ElementState.unselected, states.get(4));
		// Enter selects the pre-selected "b". The logged "b" has no "!", so that selection counts
		// as adjusting.
		list.keyPressed(this.ui, new KeyEvent(list, 401, 0, 0, 10, '\n'));
		assertEquals(List.ElementState.selected, states.get(1));
		list.setSelectedElement("e");
		assertEquals(List.ElementState.unselected, states.get(1));
		// setSelectedElement is not adjusting, so it logs "e!", and b returns to unselected.
		assertEquals(java.util.List.of("b", "e!"), this.heard);
	}

	@Test
	public void clickGoesToTheWidgetUnderTheMouseAndToItsPanel() {
		final Panel root = root(new Panel() {
			@Override
			protected boolean onMouseClicked(final UI ui, final MouseEvent e) {
				// This returns the result of add, which is true, and records the click count.
				return WidgetTest.this.heard.add("panel " + e.getClickCount());
			}
		}, 200, 100);
		// Both labels have weight 1 and fill, so they are 100 wide each; x 150 falls in the right
		// label.
		root.setLayout(new LinearLayout(Orientation.horizontal));
		for (final String name : new String[] {"left", "right"}) {
			final Label l = (Label) add(root, new Label(name), 40, 20);
			l.getConstraint().setWeightX(1).setFill(true, true);
			l.addActionListener(e -> this.heard.add(name));
		}
		settle();
		assertTrue(root.mousePressed(this.ui, new MouseEvent(root, 501, 1000, 0, 150, 50, 1, 1)));
		// The release is 1 from the press, so it counts as a click. The right label's listener
		// fires before the panel hears the click.
		root.mouseReleased(this.ui, new MouseEvent(root, 502, 1010, 0, 151, 50, 1, 1));
		// released far from the press: no click
		root.mousePressed(this.ui, new MouseEvent(root, 501, 2000, 0, 50, 50, 1, 1));
		root.mouseReleased(this.ui, new MouseEvent(root, 502, 2010, 0, 50, 90, 1, 1));
		assertEquals(java.util.List.of("right", "panel 1"), this.heard);
	}

	@Test
	public void fadersFollowTheTimePassed() {
		final Widget w = new Widget();
		final Fader fader = new Fader(100, 200);
		fader.restart(w);
		fader.update(w, 50);
		assertEquals(1, w.getOpacity(), 1e-6);
		fader.update(w, 100);
		assertEquals(0.75f, w.getOpacity(), 1e-6);
		fader.update(w, 200);
		// At the end of the fade the widget is hidden and its opacity goes back to 1.
		assertFalse(w.isVisible());
		assertEquals(1, w.getOpacity(), 1e-6);
		fader.setInvert(true);
		fader.restart(w);
		fader.update(w, 100);
		assertEquals(0.5f, w.getOpacity(), 1e-6);
		fader.update(w, 1000);
		// The inverted fade ends with the widget visible at full opacity.
		assertTrue(w.isVisible());
		assertEquals(1, w.getOpacity(), 1e-6);

		final FadeValue out = new FadeValue(100, 200, true);
		final FadeValue in = new FadeValue(0, 200, false);
		out.update(200);
		in.update(50);
		// The values fit a start delay followed by a duration: out has passed 100 of its 200 after
		// a start at 100, giving 1 - 0.5; in has passed 50 of 200, giving 0.25.
		assertEquals(0.5f, out.get(), 1e-6);
		assertEquals(0.25f, in.get(), 1e-6);
		out.update(500);
		assertEquals(0, out.get(), 1e-6);

		final CyclicIntValue pulse = new CyclicIntValue(50, 100, 500);
		pulse.update(900); // on the way back down
		// 500 going up from 50 to 100, then 400 of 500 coming down: 100 - 50 * 400 / 500 = 60.
		assertEquals(60, pulse.get());
	}
}
