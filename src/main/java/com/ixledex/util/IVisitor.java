package com.ixledex.util;

public interface IVisitor<T> {
	/**
	 * @return false to skip the children of the visited node.
	 */
	boolean visit(T object);
}
