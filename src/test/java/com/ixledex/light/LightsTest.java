/*
 * Tests light attenuation and the light list: linear falloff over a range, the constant, linear
 * and quadratic formula, and the count of active lights kept by Lights.
 */
package com.ixledex.light;

import static org.junit.Assert.assertEquals;

import com.ixledex.camera.View;
import com.ixledex.math.Color3;
import com.ixledex.visibility.IVolume;

import org.junit.Test;

public class LightsTest {
	/**
	 * A minimal light whose only varying state is the active flag; every other method returns a
	 * fixed value.
	 */
	private static final class TestLight implements ILight {
		private final boolean active;
		
		TestLight(final boolean active) { this.active = active; }
		
		@Override public LightType getLightType() { return LightType.Positional; }
		@Override public boolean isLightActive() { return this.active; }
		@Override public void updateToView(final View view) { }
		@Override public boolean getProperty(final ILightModel model, final LightProperty property) { return false; }
		@Override public boolean isVisible() { return true; }
		@Override public boolean isCulled() { return false; }
		@Override public void setCulled(final boolean culled) { }
		@Override public IVolume<?> getVolume(final int volumeOptions) { return null; }
	}
	
	@Test
	public void linearAttenuationFallsToZeroAtRange() {
		final float[] range = { 10f, 0f, 0f };
		assertEquals(1f, LightAttenuationFunction.linear.getAttenuationAt(0f, range), 0f);
		// Linear falloff is 1 - distance / range: 1 - 2.5 / 10 = 0.75.
		assertEquals(0.75f, LightAttenuationFunction.linear.getAttenuationAt(2.5f, range), 1e-6f);
		assertEquals(0f, LightAttenuationFunction.linear.getAttenuationAt(10f, range), 0f);
		// Beyond the range the result is clamped to 0 instead of going negative.
		assertEquals(0f, LightAttenuationFunction.linear.getAttenuationAt(25f, range), 0f);
		// A zero range gives no light, not NaN.
		assertEquals(0f, LightAttenuationFunction.linear.getAttenuationAt(0f, new float[] { 0f, 0f, 0f }), 0f);
	}
	
	@Test
	public void exponentialAttenuationFollowsConstantLinearQuadratic() {
		// 1 / (1 + 0.5 * 2 + 0.25 * 4) = 1 / 3
		assertEquals(1f / 3f, LightAttenuationFunction.exponential.getAttenuationAt(2f, new float[] { 1f, 0.5f, 0.25f }), 1e-6f);
	}
	
	@Test
	public void countsActiveLightsAndKeepsOrder() {
		final Lights<ILight> lights = new Lights<>();
		final TestLight off = new TestLight(false);
		lights.addLight(new TestLight(true));
		lights.addLight(off);
		lights.addLight(new TestLight(true));
		assertEquals(3, lights.getNumLights());
		assertEquals(2, lights.getNumActiveLights());
		// Lights keep insertion order: index 1 is the second light added, the inactive one.
		assertEquals(off, lights.getLight(1));
		lights.removeAll();
		assertEquals(0, lights.getNumActiveLights());
		
		final Color3 ambient = lights.getAmbientGlobal(new Color3());
		// The array form and the Color3 form of the global ambient agree on green.
		assertEquals(lights.getAmbientGlobal()[1], ambient.g, 0f);
	}
}
