/*
 * Holds one light's parameters in OpenGL fixed-function layout and computes how strongly that
 * light reaches a volume. setLightProperties hands this object to an ILight once per property, and
 * setLightProperty stores the values for a given property into the matching field.
 * getLightIntensityAt reloads the fields before reading them, so the object is shared scratch
 * state that each call overwrites.
 */
package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.visibility.IVolume;

import java.util.Arrays;

public class LightModel implements ILightModel
{
	/**
	 * Chooses both the curve used by getLightIntensityAt and which attenuation property
	 * setLightProperties requests.
	 */
	public final LightAttenuationFunction attenuationFunction;
	/**
	 * Colour arrays are RGBA, but setLightProperty writes only the first three entries, so alpha
	 * keeps whatever the constructor or reset left.
	 */
	public final float[] ambient;
	public final float[] diffuse;
	public final float[] specular;
	/**
	 * The fourth component decides the type: getLightType treats any value other than 1 as
	 * directional.
	 */
	public final float[] positionOrDirection;
	public float spotCutoff;
	public final float[] spotDirection;
	public float spotExponent;
	/**
	 * Three coefficients handed to attenuationFunction; for linear attenuation only the first is
	 * set and the other two are zeroed.
	 */
	public float[] attenuation;
	
	public LightModel() { this(LightAttenuationFunction.exponential); }
	
	public LightModel(LightAttenuationFunction attenuationFunction)
	{
		this.attenuationFunction = attenuationFunction;
		this.ambient = new float[] { 0f, 0f, 0f, 1f };
		this.diffuse = new float[] { 1f, 1f, 1f, 1f };
		this.specular = new float[] { 1f, 1f, 1f, 1f };
		this.positionOrDirection = new float[] { 0f, 0f, 1f, 0f }; // directional toward positive z
		this.spotCutoff = 180f;
		this.spotDirection = new float[] { 0f, 0f, -1f, 0f }; // direction toward -z
		this.spotExponent = 0f;
		this.attenuation = new float[] { 1f, 0f, 0f };
	}
	
	@Override public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		else if(obj == null || this.getClass() != obj.getClass())
			return false;
		final LightModel other = (LightModel)obj;
		return Arrays.equals(this.ambient, other.ambient)
				&& Arrays.equals(this.diffuse, other.diffuse)
				&& Arrays.equals(this.specular, other.specular)
				&& Arrays.equals(this.positionOrDirection, other.positionOrDirection)
				&& this.spotCutoff == other.spotCutoff
				&& Arrays.equals(this.spotDirection, other.spotDirection)
				&& this.spotExponent == other.spotExponent
				&& Arrays.equals(this.attenuation, other.attenuation)
				&& this.attenuationFunction == other.attenuationFunction;
	}
	
	/**
	 * After this, position w is 1 and the cutoff is 180, so getLightType reports Positional.
	 */
	public void reset()
	{
		Arrays.fill(this.ambient, 0f);
		Arrays.fill(this.diffuse, 0f);
		Arrays.fill(this.specular, 0f);
		Arrays.fill(this.positionOrDirection, 1f);
		this.spotCutoff = 180f;
		Arrays.fill(this.spotDirection, 1f);
		this.spotExponent = 0f;
		Arrays.fill(this.attenuation, Float.MAX_VALUE);
	}
	
	public LightType getLightType()
	{
		// The order matters: a w other than 1 wins over any cutoff, so w 0 with cutoff 45 is
		// Directional; only a cutoff of exactly 180 marks a non-spot positional light.
		if(this.positionOrDirection[3] != 1f)
			return LightType.Directional;
		else if(this.spotCutoff != 180f)
			return LightType.Spot;
		else
			return LightType.Positional;
	}
	
	@Override public int getMaxNumLights() { return ShaderUniform.BuiltIn.MAX_NUM_LIGHTS; }
	
	@Override public float getLightIntensityAt(ILight light, IVolume<?> volume)
	{
		// Loads the non-model-view variants, and the success result of the load is ignored.
		setLightProperties(light, false);
		float attenuation = 1f;
		if(this.getLightType() != LightType.Directional)
		{
			final Vec3 position = MemoryAllocator.allocVec3();
			final Vec3 intersection = MemoryAllocator.allocVec3();
			position.set(this.positionOrDirection[0], this.positionOrDirection[1], this.positionOrDirection[2]);
			// The point the volume writes into intersection is measured against the light
			// position; the temporaries are freed before attenuation is computed because only the
			// distance is kept.
			volume.limitInVolume(intersection, position);
			final float distance = intersection.distance(position);
			MemoryAllocator.free(position);
			MemoryAllocator.free(intersection);
			attenuation = this.attenuationFunction.getAttenuationAt(distance, this.attenuation);
		}
		
		final float rd = this.diffuse[0], gd = this.diffuse[1], bd = this.diffuse[2];
		// Brightness is the length of the diffuse RGB, with alpha left out: the default white
		// (1,1,1) gives sqrt(3), about 1.73.
		final float diffuseIntensity = MathFunc.sqrt(rd*rd + gd*gd + bd*bd);
		return attenuation * diffuseIntensity;
	}
	
	@Override public boolean setLightProperties(ILight light, boolean modelViewSpace)
	{
		// &= does not short-circuit, so every property is still requested after one fails, and
		// true comes back only if all eight requests succeed.
		boolean success = true;
		success &= light.getProperty(this, LightProperty.ambient);
		success &= light.getProperty(this, LightProperty.diffuse);
		success &= light.getProperty(this, LightProperty.specular);
		success &= light.getProperty(this, modelViewSpace ? LightProperty.positionOrDirectionMv : LightProperty.positionOrDirection);
		success &= light.getProperty(this, LightProperty.spotCutoff);
		success &= light.getProperty(this, modelViewSpace ? LightProperty.spotDirectionMv : LightProperty.spotDirection);
		success &= light.getProperty(this, LightProperty.spotExponent);
		success &= light.getProperty(this, this.attenuationFunction == LightAttenuationFunction.linear ? LightProperty.linearAttenuation : LightProperty.exponentialAttenuation);
		return success;
	}
	
	@Override public boolean setLightProperty(LightProperty property, float v1, float v2, float v3, float v4)
	{
		switch(property)
		{
		case ambient:
			setVector3(this.ambient, v1, v2, v3);
			break;
		case diffuse:
			setVector3(this.diffuse, v1, v2, v3);
			break;
		case specular:
			setVector3(this.specular, v1, v2, v3);
			break;
		case positionOrDirection:
		// Model-view and plain variants write to the same array; the caller picks the space by
		// which property it requests.
		case positionOrDirectionMv:
			this.positionOrDirection[0] = v1;
			this.positionOrDirection[1] = v2;
			this.positionOrDirection[2] = v3;
			this.positionOrDirection[3] = v4;
			break;
		case spotCutoff:
			this.spotCutoff = v1;
			break;
		case spotDirection:
		case spotDirectionMv:
			setVector3(this.spotDirection, v1, v2, v3);
			break;
		case spotExponent:
			this.spotExponent = v1;
			break;
		case exponentialAttenuation:
			setVector3(this.attenuation, v1, v2, v3);
			break;
		case linearAttenuation:
			// Clearing the last two entries keeps old values from an exponential setting from
			// remaining.
			setVector3(this.attenuation, v1, 0f, 0f);
			break;
		// Any property not handled above throws instead of returning false.
		default:
			throw new IllegalStateException();
		}
		return true;
	}
	
	private static void setVector3(float[] array, float v1, float v2, float v3)
	{
		array[0] = v1;
		array[1] = v2;
		array[2] = v3;
	}
}
