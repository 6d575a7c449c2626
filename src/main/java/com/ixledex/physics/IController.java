package com.ixledex.physics;

/**
 * A group of bodies, constraints and actions that puts itself into a world and takes itself out.
 */
public interface IController {

	void add(PhysicWorld physicWorld);

	/**
	 * @return true if the controller was in the world and is removed
	 */
	boolean remove(PhysicWorld physicWorld);

}
