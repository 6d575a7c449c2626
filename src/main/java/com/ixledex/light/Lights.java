package com.ixledex.light;

import com.ixledex.math.Color3;
import com.ixledex.util.Array;

/** The lights of a scene in order, with the global ambient colour. */
public class Lights<T extends ILight> {
	private final Array<T> lights = new Array<>();
	/** RGBA, the OpenGL default of GL_LIGHT_MODEL_AMBIENT. */
	private final float[] ambientGlobal = { 0.2f, 0.2f, 0.2f, 1f };
	
	public final void addLight(final T light) {
		this.lights.add(light);
	}
	
	public final void removeAll() {
		this.lights.clear();
	}
	
	public final T getLight(final int index) {
		return this.lights.get(index);
	}
	
	public final int getNumLights() {
		return this.lights.size();
	}
	
	public final int getNumActiveLights() {
		int count = 0;
		for(int i = 0; i < this.lights.size(); i++) {
			if(this.lights.get(i).isLightActive())
				count++;
		}
		return count;
	}
	
	/** The live RGBA array; read it, do not keep it. */
	public final float[] getAmbientGlobal() {
		return this.ambientGlobal;
	}
	
	public final Color3 getAmbientGlobal(final Color3 result) {
		return result.set(this.ambientGlobal[0], this.ambientGlobal[1], this.ambientGlobal[2]);
	}
}
