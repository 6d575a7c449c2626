package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.visibility.ICullable;

public interface ILight extends ICullable {
	LightType getLightType();
	
	/** False for a light switched off or culled; inactive lights take no slot. */
	boolean isLightActive();
	
	/** Brings the eye space (Mv) properties up to date for <code>view</code>. */
	void updateToView(View view);
	
	/**
	 * Writes <code>property</code> into <code>model</code> with {@link ILightModel#setLightProperty}. Returns false if
	 * this light has no such property or the model refused it.
	 */
	boolean getProperty(ILightModel model, LightProperty property);
}
