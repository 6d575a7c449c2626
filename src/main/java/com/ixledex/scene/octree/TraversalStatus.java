package com.ixledex.scene.octree;

public final class TraversalStatus {
	/** Whether the traversal descends into the children of the node just visited. */
	public boolean recursive = true;

	public final void reset() {
		this.recursive = true;
	}
}
