package com.ixledex.light;

import com.ixledex.visibility.IVolume;

/** Receives the parameters of lights, one light at a time. */
public interface ILightModel {
	int getMaxNumLights();
	
	/** The light's diffuse strength, attenuated at the point of <code>volume</code> nearest to it. */
	float getLightIntensityAt(ILight light, IVolume<?> volume);
	
	/**
	 * Reads every property of <code>light</code> into this model, positions and directions in eye space when
	 * <code>modelViewSpace</code> is true. Returns false if the light lacks one of them.
	 */
	boolean setLightProperties(ILight light, boolean modelViewSpace);
	
	/** Unused components are ignored; returns whether the property was taken. */
	boolean setLightProperty(LightProperty property, float v1, float v2, float v3, float v4);
}
