package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

import java.util.Arrays;

/**
 * Places the visible widgets in a grid given by their constraints. Only the grid coordinates in use
 * count, in order: columns left to right, greater rows above. Several widgets may share a cell and are
 * then drawn over each other in the order they were added. A column is as wide as its widest widget
 * (a widget spanning columns widens them evenly) and a row as high as its highest. Spare room goes to
 * the columns and rows in proportion to their largest weight; with no weight the grid is centred.
 */
public class GridLayout implements ILayout {

	/** Grid column of the index-th visible widget. */
	protected int getColumn(final Widget widget, final int index) {
		return widget.getConstraint().getGridX();
	}

	/** Grid row of the index-th visible widget. */
	protected int getRow(final Widget widget, final int index) {
		return widget.getConstraint().getGridY();
	}

	@Override
	public final void getMinSize(final Panel panel, final Size size) {
		final Grid g = new Grid(panel);
		size.width = sum(g.colSize, 0, g.colSize.length);
		size.height = sum(g.rowSize, 0, g.rowSize.length);
	}

	@Override
	public final void layout(final Panel panel) {
		final Grid g = new Grid(panel);
		final Viewport vp = panel.getViewportInternal();
		final int[] colStart = distribute(g.colSize, g.colWeight, vp.width);
		final int[] rowStart = distribute(g.rowSize, g.rowWeight, vp.height);
		final Point cellOffset = new Point();
		final Point offset = new Point();
		final Size size = new Size();
		for (int k = 0; k < g.widgets.length; k++) {
			final Widget w = g.widgets[k];
			final Constraint c = w.getConstraint();
			final int cellX = colStart[g.col[k]];
			final int cellW = sum(g.colSize, g.col[k], g.col[k] + g.span[k]);
			final int cellH = g.rowSize[g.row[k]];
			final int cellY = vp.height - rowStart[g.row[k]] - cellH;
			final int width = c.isFillWidth() ? cellW : MathFunc.min(w.getPreferredWidth(), cellW);
			final int height = c.isFillHeight() ? cellH : MathFunc.min(w.getPreferredHeight(), cellH);
			// The anchor point of the cell receives the same anchor point of the widget.
			final Anchor a = c.getAnchor();
			size.width = cellW;
			size.height = cellH;
			a.getPositioningOffset(cellOffset, size);
			size.width = width;
			size.height = height;
			a.getPositioningOffset(offset, size);
			place(w, cellX - cellOffset.x + offset.x, cellY - cellOffset.y + offset.y, width, height);
		}
	}

	/** Sizes the widget and puts its bottom-left corner at (x, y) in its parent, whatever its location anchor. */
	static void place(final Widget w, final int x, final int y, final int width, final int height) {
		final Point offset = new Point();
		w.setSizeOnScreen(width, height);
		w.getLocationAnchor().getPositioningOffset(offset, new Size(width, height));
		w.setLocation(x - offset.x, y - offset.y);
	}

	/**
	 * Grows the sizes by the room left in available and returns where each one starts. Sizes 10, 20
	 * with weights 1, 3 in 70 become 20, 50 starting at 0, 20; with no weight they start at 20, 30.
	 */
	private static int[] distribute(final int[] sizes, final float[] weights, final int available) {
		final int extra = available - sum(sizes, 0, sizes.length);
		float total = 0;
		int last = -1;
		for (int i = 0; i < weights.length; i++) {
			total += weights[i];
			last = weights[i] > 0 ? i : last;
		}
		int pos = 0;
		if (extra > 0 && total > 0) {
			int given = 0;
			for (int i = 0; i < sizes.length; i++) {
				final int add = i == last ? extra - given : (int) (extra * weights[i] / total);
				sizes[i] += add;
				given += add;
			}
		}
		else if (extra > 0) {
			pos = extra / 2;
		}
		final int[] starts = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			starts[i] = pos;
			pos += sizes[i];
		}
		return starts;
	}

	private static int sum(final int[] values, final int from, final int to) {
		int s = 0;
		for (int i = from; i < to; i++) {
			s += values[i];
		}
		return s;
	}

	/** The visible widgets with their column, column span and row indexes, and the preferred column and row sizes. */
	private final class Grid {
		final Widget[] widgets;
		final int[] col;
		final int[] span;
		final int[] row;
		final int[] colSize;
		final float[] colWeight;
		final int[] rowSize;
		final float[] rowWeight;

		Grid(final Panel panel) {
			this.widgets = Arrays.stream(panel.getWidgets()).filter(Widget::isVisible).toArray(Widget[]::new);
			final int n = this.widgets.length;
			final int[] gx = new int[n];
			final int[] gy = new int[n];
			for (int k = 0; k < n; k++) {
				gx[k] = getColumn(this.widgets[k], k);
				// negated so that sorting puts the top row first
				gy[k] = -getRow(this.widgets[k], k);
			}
			final int[] cols = Arrays.stream(gx).distinct().sorted().toArray();
			final int[] rows = Arrays.stream(gy).distinct().sorted().toArray();
			this.col = new int[n];
			this.span = new int[n];
			this.row = new int[n];
			this.colSize = new int[cols.length];
			this.colWeight = new float[cols.length];
			this.rowSize = new int[rows.length];
			this.rowWeight = new float[rows.length];
			for (int k = 0; k < n; k++) {
				final Widget w = this.widgets[k];
				final Constraint c = w.getConstraint();
				final int ci = Arrays.binarySearch(cols, gx[k]);
				int end = ci + 1;
				while (end < cols.length && cols[end] < gx[k] + c.getGridWidth()) {
					end++;
				}
				this.col[k] = ci;
				this.span[k] = end - ci;
				this.row[k] = Arrays.binarySearch(rows, gy[k]);
				if (this.span[k] == 1) {
					this.colSize[ci] = MathFunc.max(this.colSize[ci], w.getPreferredWidth());
				}
				this.colWeight[ci] = MathFunc.max(this.colWeight[ci], c.getWeightX());
				this.rowSize[this.row[k]] = MathFunc.max(this.rowSize[this.row[k]], w.getPreferredHeight());
				this.rowWeight[this.row[k]] = MathFunc.max(this.rowWeight[this.row[k]], c.getWeightY());
			}
			// A widget spanning columns widens them evenly by what it lacks, the rest going to the last one.
			for (int k = 0; k < n; k++) {
				final int missing = this.widgets[k].getPreferredWidth() - sum(this.colSize, this.col[k], this.col[k] + this.span[k]);
				if (this.span[k] > 1 && missing > 0) {
					for (int i = 0; i < this.span[k]; i++) {
						this.colSize[this.col[k] + i] += missing / this.span[k] + (i == this.span[k] - 1 ? missing % this.span[k] : 0);
					}
				}
			}
		}
	}
}
