package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Box projection: its bounds are scaled by the zoom, so a zoom of 2 shows twice the extent.
 */
public final class OrthographicProjection {
	private float left;
	private float right;
	private float bottom;
	private float top;
	private final float zNear;
	private final float zFar;
	private float zoom;
	private final Mat4x4 matrix = new Mat4x4();
	
	public OrthographicProjection(final float left, final float right, final float bottom, final float top,
			final float zNear, final float zFar) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.zNear = zNear;
		this.zFar = zFar;
		this.zoom = 1.0f;
		update();
	}
	
	private void update() {
		this.matrix.setOrthographicProjection(this.left * this.zoom, this.right * this.zoom,
				this.bottom * this.zoom, this.top * this.zoom, this.zNear, this.zFar);
	}
	
	/**
	 * Keeps the height and the horizontal centre, and sets the width to height times aspect.
	 */
	public void setAspect(final float aspect) {
		final float centre = 0.5f * (this.left + this.right);
		final float halfWidth = 0.5f * (this.top - this.bottom) * aspect;
		this.left = centre - halfWidth;
		this.right = centre + halfWidth;
		update();
	}
	
	public float getLeft() {
		return this.left;
	}
	
	public float getRight() {
		return this.right;
	}
	
	public float getBottom() {
		return this.bottom;
	}
	
	public float getTop() {
		return this.top;
	}
	
	public float getZoom() {
		return this.zoom;
	}
	
	public void setZoom(final float zoom) {
		this.zoom = zoom;
		update();
	}
	
	public Mat4x4 getMatrix() {
		return this.matrix;
	}
}
