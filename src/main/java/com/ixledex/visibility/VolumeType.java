package com.ixledex.visibility;

/**
 * Each concrete type owns one bit of the volume options, so several types can be combined. DEFAULT owns none.
 */
public enum VolumeType {
	BOX(0x1), SPHERE(0x2), CYLINDER(0x4), CAPSULE(0x8), DEFAULT(0);

	public final int volumeOptions;

	VolumeType(final int volumeOptions) {
		this.volumeOptions = volumeOptions;
	}
}
