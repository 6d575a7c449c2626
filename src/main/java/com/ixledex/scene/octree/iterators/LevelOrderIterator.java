/*
 * Walks an octree breadth first with a FIFO queue: the constructor enqueues the root, and each
 * next() takes the front node and enqueues its accepted children before returning it, so each
 * level is finished before the next begins.
 */
package com.ixledex.scene.octree.iterators;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Breadth first over the existing nodes, children in index order. A <code>null</code> filter accepts every node.
 */
public final class LevelOrderIterator<T> implements Iterator<Octree<T>> {

	private final ArrayDeque<Octree<T>> queue = new ArrayDeque<>();
	private final OctreeFilter<T> filter;

	public LevelOrderIterator(final Octree<T> root, final OctreeFilter<T> filter) {
		this.filter = filter;
		offer(root);
	}

	private void offer(final Octree<T> node) {
		// The filter is checked at enqueue time, so a rejected node's children are never reached;
		// null children of sparse nodes are skipped here too.
		if (node != null && (this.filter == null || this.filter.accept(node))) this.queue.addLast(node);
	}

	@Override
	public final boolean hasNext() {
		return !this.queue.isEmpty();
	}

	@Override
	public final Octree<T> next() {
		final Octree<T> node = this.queue.pollFirst();
		if (node == null) throw new NoSuchElementException();
		for (int i = 0; i < node.getMaxNumChilds(); i++) offer(node.getChild(i));
		return node;
	}
}
