package com.ixledex.physics;

/**
 * The native side of an IAction: a Bullet action that calls IAction.updateAction each step.
 */
final class ActionInterface implements INative {

	long actionId;

	ActionInterface(final PhysicWorld physicWorld, final IAction action) {
		PhysicWorld.assertNotNull(action);
		this.actionId = nAlloc(physicWorld, action);
	}

	private static native long nAlloc(PhysicWorld physicWorld, IAction action);

	@Override
	public final void destroy() {
		if(this.actionId == 0) return;
		nDelete(this.actionId);
		this.actionId = 0;
	}

	private static native void nDelete(long actionId);

}
