package com.ixledex.procedural;

/**
 * A function held in a buffer of fixed size, indexed [layer][z][y][x]. The buffer is filled by
 * fillBuffer on first access, after the subclass constructor has set its fields. Values are mapped
 * from the range [min, max] to [0, 1]; the range starts as [0, 1] and fillBuffer widens or sets it.
 */
public abstract class FixedResolutionFunction implements IExplicitFunction {
	protected final int width;
	protected final int height;
	protected final int depth;
	protected final int layers;
	protected final boolean loopX;
	protected final boolean loopY;
	protected final float[][][][] fa;
	protected float min = 0f;
	protected float max = 1f;

	private transient volatile boolean filled;

	public FixedResolutionFunction(final int width, final int height, final int depth, final int layers, final boolean loopX, final boolean loopY) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.layers = layers;
		this.loopX = loopX;
		this.loopY = loopY;
		this.fa = new float[layers][depth][height][width];
	}

	protected abstract void fillBuffer();

	private void fill() {
		if (!this.filled) {
			synchronized (this) {
				if (!this.filled) {
					fillBuffer();
					this.filled = true;
				}
			}
		}
	}

	@Override
	public float getExplicit(final int x, final int y, final int z, final int layer) {
		fill();
		return (this.fa[layer][z][y][x] - this.min) / (this.max - this.min);
	}

	/**
	 * Coordinates are normalized: they are scaled by the size and rounded to the nearest cell.
	 * Looping axes wrap around, the others are clamped to the edge.
	 */
	@Override
	public float get(final float x, final float y, final float z, final int layer) {
		return getExplicit(cell(x, this.width, this.loopX), cell(y, this.height, this.loopY), cell(z, this.depth, false), layer);
	}

	private static int cell(final float c, final int size, final boolean loop) {
		final int i = Math.round(c * size);
		return loop ? Math.floorMod(i, size) : Math.max(0, Math.min(i, size - 1));
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public int getDepth() {
		return this.depth;
	}

	@Override
	public int getLayers() {
		return this.layers;
	}
}
