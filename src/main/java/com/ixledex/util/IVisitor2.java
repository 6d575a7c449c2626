package com.ixledex.util;

public interface IVisitor2<T, U> {
	/**
	 * @return the context handed to the children of the visited node.
	 */
	U visit(T object, U context);
}
