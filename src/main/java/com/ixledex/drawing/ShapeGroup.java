package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

/** Shapes placed together by an optional transform (null for none), e.g. the content of a DXF block insert. */
public final class ShapeGroup {
	private final String name;
	private final Array<IShape> shapes = new Array<>();
	private final Mat4x4 matrix = new Mat4x4();
	private Transform transform;
	
	public ShapeGroup() {
		this(null);
	}
	
	public ShapeGroup(final String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return this.name + " (" + this.shapes.size() + " shapes)";
	}
	
	public final void addShape(final IShape shape) {
		this.shapes.add(shape);
	}
	
	public final Array<IShape> getShapes() {
		return this.shapes;
	}
	
	public final int getNumShapes() {
		return this.shapes.size();
	}
	
	public final Transform getTransform() {
		return this.transform;
	}
	
	/** Keeps <code>transform</code> itself. */
	public final void setTransform(final Transform transform) {
		this.transform = transform;
	}
	
	/** The matrix of the transform (a field overwritten by each call), or null without transform. */
	public final Mat4x4 getMatrix() {
		return this.transform == null ? null : this.transform.getMatrix(this.matrix);
	}
	
	/** True when a shape of the group has something to draw. */
	public final boolean isActive() {
		for(int i = 0; i < this.shapes.size(); i++) {
			if(this.shapes.get(i).isActive())
				return true;
		}
		return false;
	}
}
