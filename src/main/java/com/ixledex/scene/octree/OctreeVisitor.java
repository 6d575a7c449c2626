package com.ixledex.scene.octree;

@FunctionalInterface
public interface OctreeVisitor<T> {
	/** Clearing <code>status.recursive</code> skips the children of <code>node</code>. */
	void visit(Octree<T> node, TraversalStatus status);
}
