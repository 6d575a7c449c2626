package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * A perspective and an orthographic projection kept side by side; the kind chosen at construction
 * is the active one.
 */
public final class Projection {
	private final PerspectiveProjection perspective;
	private final OrthographicProjection orthographic;
	private final boolean orthographicActive;
	
	public Projection(final boolean orthographic) {
		this.perspective = new PerspectiveProjection(45.0f, 1.0f, 0.1f, 100.0f);
		this.orthographic = new OrthographicProjection(-1.0f, 1.0f, -1.0f, 1.0f, 0.1f, 100.0f);
		this.orthographicActive = orthographic;
	}
	
	public boolean isPerspective() {
		return !this.orthographicActive;
	}
	
	public boolean isOrthographic() {
		return this.orthographicActive;
	}
	
	public PerspectiveProjection getPerspective() {
		return this.perspective;
	}
	
	public OrthographicProjection getOrthographic() {
		return this.orthographic;
	}
	
	/**
	 * @return the matrix of the active projection
	 */
	public Mat4x4 getMatrix() {
		return this.orthographicActive ? this.orthographic.getMatrix() : this.perspective.getMatrix();
	}
	
	/**
	 * Fits both projections to a width / height ratio.
	 */
	public void setAspect(final float aspect) {
		this.perspective.setAspect(aspect);
		this.orthographic.setAspect(aspect);
	}
}
