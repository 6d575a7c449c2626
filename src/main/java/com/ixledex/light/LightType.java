package com.ixledex.light;

public enum LightType {
	Directional,
	Positional,
	/** A positional light with a cone narrower than 180 degrees. */
	Spot;
	
	public final boolean isDirectional() {
		return this == Directional;
	}
	
	public final boolean isSpot() {
		return this == Spot;
	}
}
