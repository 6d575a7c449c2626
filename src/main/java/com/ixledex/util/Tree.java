/*
 * Tree node with a fixed value and children kept in the order they were added.
 */
package com.ixledex.util;

/**
 * Tree node holding one value and its children in insertion order.
 */
public class Tree<V> implements ITree<Tree<V>> {
	private final V value;
	/**
	 * Capacity 0 gives a leaf no slots; the first addChild grows it to one (0*2+1).
	 */
	private final Array<Tree<V>> childs = new Array<>(0);
	
	public Tree(final V value) {
		this.value = value;
	}
	
	public final V getValue() {
		return this.value;
	}
	
	@Override
	public final int getNumChilds() {
		return this.childs.size();
	}
	
	@Override
	public final Tree<V> getChild(final int index) {
		return this.childs.get(index);
	}
	
	@Override
	public final void addChild(final Tree<V> child) {
		this.childs.add(child);
	}
}
