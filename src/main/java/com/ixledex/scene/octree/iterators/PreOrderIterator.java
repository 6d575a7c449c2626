package com.ixledex.scene.octree.iterators;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeFilter;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Depth first, each node before its children, children in index order. A <code>null</code> filter accepts every node.
 */
public final class PreOrderIterator<T> implements Iterator<Octree<T>> {

	private final ArrayDeque<Octree<T>> stack = new ArrayDeque<>();
	private final OctreeFilter<T> filter;

	public PreOrderIterator(final Octree<T> root, final OctreeFilter<T> filter) {
		this.filter = filter;
		push(root);
	}

	private void push(final Octree<T> node) {
		if (node != null && (this.filter == null || this.filter.accept(node))) this.stack.push(node);
	}

	@Override
	public final boolean hasNext() {
		return !this.stack.isEmpty();
	}

	@Override
	public final Octree<T> next() {
		final Octree<T> node = this.stack.poll();
		if (node == null) throw new NoSuchElementException();
		// pushed last child first, so child 0 comes next
		for (int i = node.getMaxNumChilds() - 1; i >= 0; i--) push(node.getChild(i));
		return node;
	}
}
