package com.ixledex.light;

/** How a light fades with distance, from the coefficients of {@link LightProperty#linearAttenuation} or {@link LightProperty#exponentialAttenuation}. */
public enum LightAttenuationFunction {
	/** 1 at the light falling straight to 0 at the distance coefficients[0], and 0 beyond. */
	linear {
		@Override
		public float getAttenuationAt(final float distance, final float[] coefficients) {
			final float range = coefficients[0];
			return distance >= range ? 0f : 1f - distance / range;
		}
	},
	/** The OpenGL rule 1 / (constant + linear * d + quadratic * d * d), from coefficients[0..2]. */
	exponential {
		@Override
		public float getAttenuationAt(final float distance, final float[] coefficients) {
			return 1f / (coefficients[0] + coefficients[1] * distance + coefficients[2] * distance * distance);
		}
	};
	
	public abstract float getAttenuationAt(float distance, float[] coefficients);
}
