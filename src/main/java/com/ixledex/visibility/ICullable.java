/*
 * A bounded object with a visibility query and a settable culled flag.
 */
package com.ixledex.visibility;

public interface ICullable extends IBoundable {
	boolean isVisible();

	boolean isCulled();

	void setCulled(boolean culled);
}
