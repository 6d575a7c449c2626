/*
 * Yes-or-no test on a single object; true means it is accepted.
 */
package com.ixledex.util;

public interface IFilter<T> {
	boolean accept(T object);
}
