package com.ixledex.drawing;

import com.ixledex.util.Array;

/** A 2D drawing: groups of shapes in drawing order. */
public final class Drawing {
	private final Array<ShapeGroup> groups = new Array<>();
	
	public final void addGroup(final ShapeGroup group) {
		this.groups.add(group);
	}
	
	public final Array<ShapeGroup> getGroups() {
		return this.groups;
	}
}
