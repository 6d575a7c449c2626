/*
 * Reverses breadth-first order by draining a LevelOrderIterator in the constructor and pushing
 * each node to the front of a deque, so the last node visited comes out first and every node
 * follows its descendants.
 */
package com.ixledex.scene.octree.iterators;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The level order reversed: deepest level first, the root last. The nodes are collected when created.
 */
public final class LevelOrderReverseIterator<T> implements Iterator<Octree<T>> {

	private final ArrayDeque<Octree<T>> nodes = new ArrayDeque<>();

	public LevelOrderReverseIterator(final Octree<T> root, final OctreeFilter<T> filter) {
		// The whole traversal runs here, so later changes to the tree are not seen.
		final LevelOrderIterator<T> levelOrder = new LevelOrderIterator<>(root, filter);
		while (levelOrder.hasNext()) this.nodes.addFirst(levelOrder.next());
	}

	@Override
	public final boolean hasNext() {
		return !this.nodes.isEmpty();
	}

	@Override
	public final Octree<T> next() {
		final Octree<T> node = this.nodes.pollFirst();
		if (node == null) throw new NoSuchElementException();
		return node;
	}
}
