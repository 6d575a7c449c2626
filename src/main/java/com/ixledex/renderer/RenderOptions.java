package com.ixledex.renderer;

import com.ixledex.light.Lights;
import com.ixledex.math.Plane;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * What the renderer draws for an object or a scene: the render mode bits (1 solid, 2 wireframe, 4
 * points, 8 transparent, 0x10 outline, 0x100/0x200/0x400 highlights, 0x1000 outline overlay,
 * 0xe000 volumes, 0x10000 depth-sorted transparency, 0x20000 skeleton), the alpha of transparent
 * modes, bounding volume and world axis drawing, and the lighting environment with clip planes.
 * Picking options draw solid only, without lights.
 */
public final class RenderOptions {
	private int renderMode = 1;
	private float transparentAlpha = 1;
	private boolean drawBoundingVolume, drawWorldAxis, picking;
	private final int boundingVolumeOptions = VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT);
	private Lights<?> lights;
	private final LightModel lightModel = new LightModel();
	private Array<Plane> clipPlanes;
	
	public final int getRenderMode() { return this.picking ? 1 : this.renderMode; }
	public final float getTransparentAlpha() { return this.transparentAlpha; }
	public final boolean isDrawBoundingVolume() { return !this.picking && this.drawBoundingVolume; }
	public final boolean isDrawWorldAxis() { return !this.picking && this.drawWorldAxis; }
	public final int getBoundingVolumeOptions() { return this.boundingVolumeOptions; }
	public final Lights<?> getLights() { return this.picking ? null : this.lights; }
	public final LightModel getLightModel() { return this.lightModel; }
	public final Array<Plane> getClipPlanes() { return this.clipPlanes; }
	/** Models draw with their surface shaders, except when picking: ids are then drawn in a flat colour where a fixed pipeline exists. */
	public final boolean isUseShader() { return !this.picking; }
	
	/** @param lights the lights of the scene drawn, null for none */
	public final void setLights(final Lights<?> lights) { this.lights = lights; }
	/** @param clipPlanes the planes clipping the object, null for none */
	public final void setClipPlanes(final Array<Plane> clipPlanes) { this.clipPlanes = clipPlanes; }
	public final void setPicking(final boolean picking) { this.picking = picking; }
}
