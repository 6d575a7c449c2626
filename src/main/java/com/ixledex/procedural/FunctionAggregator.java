package com.ixledex.procedural;

/**
 * A function built from others. The aggregate is created on first use, after the subclass
 * constructor has set its fields, and every call is delegated to it.
 */
public abstract class FunctionAggregator implements IFunction {
	private transient IFunction aggregate;

	protected abstract IFunction createAggregate();

	private IFunction aggregate() {
		IFunction a = this.aggregate;
		if (a == null) {
			this.aggregate = a = createAggregate();
		}
		return a;
	}

	@Override
	public float get(final float x, final float y, final float z, final int layer) {
		return aggregate().get(x, y, z, layer);
	}

	@Override
	public float get2D(final float x, final float y, final int layer) {
		return aggregate().get2D(x, y, layer);
	}
}
