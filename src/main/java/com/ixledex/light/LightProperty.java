package com.ixledex.light;

/**
 * A light parameter a light writes into an {@link ILightModel}. The Mv variants are in eye (model
 * view) space, the others in world space.
 */
public enum LightProperty {
	ambient,
	diffuse,
	specular,
	/** x, y, z and w: w 0 for a direction, 1 for a position. */
	positionOrDirection,
	positionOrDirectionMv,
	/** Half angle of the cone in degrees, 180 for no cone. */
	spotCutoff,
	spotDirection,
	spotDirectionMv,
	spotExponent,
	/** One coefficient: the distance at which the light reaches zero. */
	linearAttenuation,
	/** Constant, linear and quadratic coefficients. */
	exponentialAttenuation
}
