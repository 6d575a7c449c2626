package com.ixledex.physics;

/**
 * An object holding native memory that must be freed explicitly.
 */
public interface INative {

	void destroy();

}
