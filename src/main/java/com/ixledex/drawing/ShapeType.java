package com.ixledex.drawing;

/** How a shape is drawn, with the GL primitive its batch uses. */
public enum ShapeType {
	/** GL_LINES: every shape of the type, strips and curves too, is written as segment pairs. */
	Line(1),
	/** GL_POINTS */
	Point(0);
	
	public final int polygonType;
	
	private ShapeType(final int polygonType) {
		this.polygonType = polygonType;
	}
}
