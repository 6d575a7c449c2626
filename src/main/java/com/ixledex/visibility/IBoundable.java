package com.ixledex.visibility;

public interface IBoundable {
	/**
	 * @param volumeOptions flags built with {@link VolumeOptions}
	 * @return the volume, or <code>null</code> when there is none (for example a hidden object asked for a visible volume)
	 */
	IVolume<?> getVolume(int volumeOptions);
}
