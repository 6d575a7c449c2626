package com.ixledex.shader;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;

/**
 * Value of a light slot uniform: one light combined with the current material, like the fixed
 * pipeline's light products. In GLSL it is a set of uniforms named "lightMaterialN_" + field.
 */
public final class LightMaterial {
	/** Field names, in data order, with their float counts in SIZES. */
	public static final String[] FIELDS = {"position", "ambient", "diffuse", "specular", "shininess", "spotDirection",
			"spotCosCutoff", "spotExponent", "attenuation"};
	public static final int[] SIZES = {4, 3, 3, 3, 1, 3, 1, 1, 3};
	private static final int POSITION = 0, AMBIENT = 4, DIFFUSE = 7, SPECULAR = 10, SHININESS = 13, SPOT_DIRECTION = 14,
			SPOT_COS_CUTOFF = 17, SPOT_EXPONENT = 18, ATTENUATION = 19, SIZE = 22;
	
	private final float[] data = new float[SIZE];
	private final Vec3 material = new Vec3();
	
	/**
	 * Light colours times the GL context's material colours, the eye-space position or direction
	 * (w 0), the cosine of the spot cutoff (-1 for no cone, cutoff 180) and the attenuation
	 * coefficients.
	 */
	public final LightMaterial set(final GLc glc, final LightModel light) {
		final float[] d = this.data;
		System.arraycopy(light.positionOrDirection, 0, d, POSITION, 4);
		product(light.ambient, glc.getMaterialAmbient(this.material), AMBIENT);
		product(light.diffuse, glc.getMaterialDiffuse(this.material), DIFFUSE);
		product(light.specular, glc.getMaterialSpecular(this.material), SPECULAR);
		d[SHININESS] = glc.getMaterialShininess();
		System.arraycopy(light.spotDirection, 0, d, SPOT_DIRECTION, 3);
		d[SPOT_COS_CUTOFF] = light.spotCutoff >= 180f ? -1f : MathFunc.cos(MathFunc.toRadians(light.spotCutoff));
		d[SPOT_EXPONENT] = light.spotExponent;
		System.arraycopy(light.attenuation, 0, d, ATTENUATION, 3);
		return this;
	}
	
	public final LightMaterial set(final LightMaterial m) {
		System.arraycopy(m.data, 0, this.data, 0, SIZE);
		return this;
	}
	
	private void product(final float[] light, final Vec3 material, final int offset) {
		this.data[offset] = light[0] * material.x;
		this.data[offset + 1] = light[1] * material.y;
		this.data[offset + 2] = light[2] * material.z;
	}
	
	/** Sends each field to its location, in FIELDS order; -1 locations are skipped. */
	final void send(final IGL gl, final int[] locations) {
		final float[] d = this.data;
		for(int i = 0, o = 0; i < FIELDS.length; o += SIZES[i++]) {
			final int loc = locations[i];
			if(loc < 0) continue;
			switch(SIZES[i]) {
			case 1 -> gl.glUniform(loc, d[o]);
			case 3 -> gl.glUniform(loc, d[o], d[o + 1], d[o + 2]);
			default -> gl.glUniform(loc, d[o], d[o + 1], d[o + 2], d[o + 3]);
			}
		}
	}
}
