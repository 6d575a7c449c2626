package com.ixledex.scene.octree;

@FunctionalInterface
public interface OctreeFilter<T> {
	/** A rejected node is left out of an iteration together with all of its descendants. */
	boolean accept(Octree<T> node);
}
