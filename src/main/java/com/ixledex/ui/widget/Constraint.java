package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;

/**
 * How a layout treats a widget: its grid cell (columns left to right, rows with a greater y above),
 * the columns it spans, the share of spare room its column and row take (weight), whether it fills
 * its cell, and where it sits in the cell otherwise.
 */
public final class Constraint {
	private Anchor anchor = Anchor.Center;
	private int gridX;
	private int gridY;
	private int gridWidth = 1;
	private float weightX;
	private float weightY;
	private boolean fillWidth;
	private boolean fillHeight;

	public Constraint setAnchor(final Anchor anchor) {
		this.anchor = anchor;
		return this;
	}

	public Constraint setGrid(final int x, final int y) {
		this.gridX = x;
		this.gridY = y;
		return this;
	}

	public Constraint setGridWidth(final int gridWidth) {
		this.gridWidth = gridWidth;
		return this;
	}

	public Constraint setWeight(final float x, final float y) {
		this.weightX = x;
		this.weightY = y;
		return this;
	}

	public Constraint setWeightX(final float x) {
		this.weightX = x;
		return this;
	}

	public Constraint setWeightY(final float y) {
		this.weightY = y;
		return this;
	}

	public Constraint setFill(final boolean width, final boolean height) {
		this.fillWidth = width;
		this.fillHeight = height;
		return this;
	}

	public Constraint setFillWidth(final boolean fill) {
		this.fillWidth = fill;
		return this;
	}

	public Constraint setFillHeight(final boolean fill) {
		this.fillHeight = fill;
		return this;
	}

	public Anchor getAnchor() {
		return this.anchor;
	}

	public int getGridX() {
		return this.gridX;
	}

	public int getGridY() {
		return this.gridY;
	}

	public int getGridWidth() {
		return this.gridWidth;
	}

	public float getWeightX() {
		return this.weightX;
	}

	public float getWeightY() {
		return this.weightY;
	}

	public boolean isFillWidth() {
		return this.fillWidth;
	}

	public boolean isFillHeight() {
		return this.fillHeight;
	}
}
