package com.ixledex.physics;

/**
 * Custom logic run by the world inside each simulation step.
 */
public interface IAction {

	void updateAction(PhysicWorld physicWorld, float deltaTime);

}
