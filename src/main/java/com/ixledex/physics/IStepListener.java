package com.ixledex.physics;

/**
 * Called around each fixed step of PhysicWorld.update.
 */
public interface IStepListener {

	void onPreStep(int milliseconds);

	void onPostStep();

}
