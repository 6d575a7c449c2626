package com.ixledex.physics;

/**
 * The soft body settings of a world (gravity, air density...), owned by the native world.
 */
public final class SoftBodyWorldInfo {

	private final long softBodyWorldInfoId;

	SoftBodyWorldInfo(final PhysicWorld physicWorld) {
		this.softBodyWorldInfoId = nGet(physicWorld.getDynamicsWorldId());
	}

	private static native long nGet(long dynamicsWorldId);

	public final long getSoftBodyWorldInfoId() {
		return this.softBodyWorldInfoId;
	}

}
