/*
 * Tree node whose children share its type and are read by index.
 */
package com.ixledex.util;

public interface ITree<T extends ITree<T>> {
	int getNumChilds();
	
	T getChild(int index);
	
	void addChild(T child);
}
