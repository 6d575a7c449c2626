package com.ixledex.util;

/**
 * Converts an input of type I to an output of type O.
 */
public interface IConverter<O, I> {
	O convert(I input);
}
