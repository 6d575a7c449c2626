/*
 * Stores a function and three per-axis transform functions for subclasses to combine; it keeps the
 * references and nothing else.
 */
package app.render;

import com.ixledex.procedural.IFunction;

public abstract class TransformedFunction implements IFunction {
	public final IFunction function;

	public final IFunction transformX, transformY, transformZ;
	
	public TransformedFunction(IFunction func, IFunction transX, IFunction transY, IFunction transZ) {
		this.function = func;
		this.transformX = transX;
		this.transformY = transY;
		this.transformZ = transZ;
	}
}
