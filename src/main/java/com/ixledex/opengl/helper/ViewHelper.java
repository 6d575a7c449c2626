package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;

/**
 * 2D drawing in pixels of an area: beginOrtho pushes a projection mapping x 0..width and y
 * 0..height (y up) onto the area and an identity modelview; endOrtho pops both.
 */
public final class ViewHelper {
	private ViewHelper() {
	}
	
	public static final void beginOrtho(final IGLApi glApi, final Area area) {
		final GLc c = glApi.getGL().getGLc();
		c.getProjection().push().setOrthographicProjection(0, area.width, 0, area.height, -1, 1);
		c.getModelview().push(null);
	}
	
	public static final void endOrtho(final IGLApi glApi) {
		final GLc c = glApi.getGL().getGLc();
		c.getProjection().pop();
		c.getModelview().pop();
	}
}
