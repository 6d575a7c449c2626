package com.ixledex.scene.octree;

public enum OctreeIteratorType {
	/** Breadth first: the root, then each level in child index order. */
	LEVEL_ORDER,
	/** The exact reverse of LEVEL_ORDER, so every node comes after its descendants. */
	LEVEL_ORDER_REVERSE,
	/** Depth first: each node before its children, children in index order. */
	PRE_ORDER
}
