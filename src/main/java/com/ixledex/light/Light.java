package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;

/**
 * A light in world space with eye space copies, defaulting like {@link com.ixledex.opengl.LightModel}: black ambient, white
 * diffuse and specular, directional toward +z, no spot cone and no attenuation.
 */
public class Light implements ILight {
	private final Color3 ambient = new Color3(0f, 0f, 0f);
	private final Color3 diffuse = new Color3(1f, 1f, 1f);
	private final Color3 specular = new Color3(1f, 1f, 1f);
	private final Vec4 positionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	private final Vec4 positionOrDirectionMv = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 spotDirection = new Vec3(0f, 0f, -1f);
	private final Vec3 spotDirectionMv = new Vec3(0f, 0f, -1f);
	private float spotCutoff = 180f;
	private boolean culled;
	
	/** Same rule as {@link com.ixledex.opengl.LightModel#getLightType()}: w other than 1 is a direction. */
	@Override
	public LightType getLightType() {
		if(this.positionOrDirection.w != 1f)
			return LightType.Directional;
		return this.spotCutoff != 180f ? LightType.Spot : LightType.Positional;
	}
	
	/** The live vector, in world space. */
	public final Vec4 getPositionOrDirection() {
		return this.positionOrDirection;
	}
	
	public final void setPositionOrDirection(final Vec4 positionOrDirection) {
		this.positionOrDirection.set(positionOrDirection);
		// eye space equals world space until updateToView
		this.positionOrDirectionMv.set(positionOrDirection);
	}
	
	public final void setAmbient(final Color3 color) {
		this.ambient.set(color);
	}
	
	public final void setDiffuse(final Color3 color) {
		this.diffuse.set(color);
	}
	
	public final void setSpecular(final Color3 color) {
		this.specular.set(color);
	}
	
	/** Half angle of the cone in degrees; 180 makes a spot a positional light again. */
	public final void setSpotCutoff(final float spotCutoff) {
		this.spotCutoff = spotCutoff;
	}
	
	public final void setSpotDirection(final Vec3 spotDirection) {
		this.spotDirection.set(spotDirection);
		this.spotDirectionMv.set(spotDirection);
	}
	
	/** A light switched on is active until culled. */
	@Override
	public boolean isLightActive() {
		return !this.culled;
	}
	
	/** A light has no hidden state: only culling turns it off. */
	@Override
	public boolean isVisible() {
		return true;
	}
	
	@Override
	public boolean isCulled() {
		return this.culled;
	}
	
	@Override
	public void setCulled(final boolean culled) {
		this.culled = culled;
	}
	
	/**
	 * The light reaches without limit (it has no attenuation), so its volume is an unbounded sphere around its
	 * position, or around the origin for a directional light.
	 */
	@Override
	public IVolume<?> getVolume(final int volumeOptions) {
		final Vec3 center = new Vec3();
		if(this.positionOrDirection.w == 1f)
			center.set(this.positionOrDirection);
		return new Sphere(center, Float.POSITIVE_INFINITY);
	}
	
	@Override
	public void updateToView(final View view) {
		final Mat4x4 modelview = view.modelview.getMatrix();
		modelview.multiply(this.positionOrDirectionMv, this.positionOrDirection);
		modelview.transform(this.spotDirectionMv, this.spotDirection);
	}
	
	@Override
	public boolean getProperty(final ILightModel model, final LightProperty property) {
		switch(property) {
		case ambient:
			return model.setLightProperty(property, this.ambient.r, this.ambient.g, this.ambient.b, 1f);
		case diffuse:
			return model.setLightProperty(property, this.diffuse.r, this.diffuse.g, this.diffuse.b, 1f);
		case specular:
			return model.setLightProperty(property, this.specular.r, this.specular.g, this.specular.b, 1f);
		case positionOrDirection:
			return setVector(model, property, this.positionOrDirection);
		case positionOrDirectionMv:
			return setVector(model, property, this.positionOrDirectionMv);
		case spotCutoff:
			return model.setLightProperty(property, this.spotCutoff, 0f, 0f, 0f);
		case spotDirection:
			return model.setLightProperty(property, this.spotDirection.x, this.spotDirection.y, this.spotDirection.z, 0f);
		case spotDirectionMv:
			return model.setLightProperty(property, this.spotDirectionMv.x, this.spotDirectionMv.y, this.spotDirectionMv.z, 0f);
		case spotExponent:
			// uniform intensity inside the cone
			return model.setLightProperty(property, 0f, 0f, 0f, 0f);
		case linearAttenuation:
			// never reaches zero
			return model.setLightProperty(property, Float.POSITIVE_INFINITY, 0f, 0f, 0f);
		case exponentialAttenuation:
			// 1 / (1 + 0 d + 0 d^2): constant
			return model.setLightProperty(property, 1f, 0f, 0f, 0f);
		default:
			return false;
		}
	}
	
	private static boolean setVector(final ILightModel model, final LightProperty property, final Vec4 v) {
		return model.setLightProperty(property, v.x, v.y, v.z, v.w);
	}
}
