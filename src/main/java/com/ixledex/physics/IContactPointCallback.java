package com.ixledex.physics;

/**
 * Receives each contact point found by a contact test.
 */
public interface IContactPointCallback {

	/**
	 * The contact object is reused for the next point, so its values must be copied.
	 */
	void addContactPoint(ContactPoints contactPoints);

}
