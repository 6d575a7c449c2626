package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Symmetric perspective frustum: vertical field of view in degrees, aspect ratio and positive near
 * and far distances.
 */
public final class PerspectiveProjection {
	private float fovY;
	private float aspect;
	private float zNear;
	private float zFar;
	private final Mat4x4 matrix = new Mat4x4();
	
	public PerspectiveProjection(final float fovY, final float aspect, final float zNear, final float zFar) {
		set(fovY, aspect, zNear, zFar);
	}
	
	private void set(final float fovY, final float aspect, final float zNear, final float zFar) {
		this.fovY = fovY;
		this.aspect = aspect;
		this.zNear = zNear;
		this.zFar = zFar;
		this.matrix.setPerspectiveProjection(fovY, aspect, zNear, zFar);
	}
	
	public void setAspect(final float aspect) {
		set(this.fovY, aspect, this.zNear, this.zFar);
	}
	
	public Mat4x4 getMatrix() {
		return this.matrix;
	}
	
	public float getZNear() {
		return this.zNear;
	}
	
	public float getFovYInRadians() {
		return MathFunc.toRadians(this.fovY);
	}
	
	/**
	 * The horizontal angle that the vertical one and the aspect ratio give: 2 atan(aspect tan(fovY/2)).
	 */
	public float getFovXInRadians() {
		return 2.0f * MathFunc.atan(this.aspect * MathFunc.tan(0.5f * getFovYInRadians()));
	}
	
	/**
	 * Width and height of the frustum's cross-section at the distance |z| from the eye.
	 */
	public Vec2 getPlaneSize(final float z) {
		final float height = 2.0f * MathFunc.abs(z) * MathFunc.tan(0.5f * getFovYInRadians());
		return new Vec2(height * this.aspect, height);
	}
	
	/**
	 * Eye-space z (negative in front of the eye) of a window depth in [0, 1]: 0 gives -near, 1 gives
	 * -far.
	 */
	public float depthToZ(final float depth) {
		return -this.matrix.m[14] / (2.0f * depth - 1.0f + this.matrix.m[10]);
	}
	
	/**
	 * Fits the planes to the bounding sphere of the volume as the camera sees it. Without a volume
	 * the planes become near and far. With one, the far plane lies at the back of the sphere (at
	 * least at near) and the near plane at its front, but never closer than minNear nor than
	 * far plane * near / far, which keeps the depth ratio of the given planes. A positive zoomScale
	 * also sets the field of view so the sphere fills that part of its height (1: all of it).
	 */
	public void adjust(final ICamera camera, final IBoundable volume, final float near, final float minNear,
			final float far, final float zoomScale) {
		final Box box = (volume == null) ? null
				: Volumes.asBox(volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
		if (box == null) {
			set(this.fovY, this.aspect, near, far);
			return;
		}
		final float radius = 0.5f * box.getSize(new Vec3()).magnitude();
		final Vec3 centre = box.getCenter(new Vec3());
		camera.getLookAt(new Mat4x4()).multiply(centre, centre);
		final float distance = -centre.z;
		final float zFar = MathFunc.max(distance + radius, near);
		final float zNear = MathFunc.max(MathFunc.max(minNear, distance - radius), zFar * near / far);
		float fov = this.fovY;
		if ((zoomScale > 0.0f) && (distance > radius))
			fov = MathFunc.min(179.0f, MathFunc.toDegrees(2.0f * MathFunc.asin(radius / distance)) / zoomScale);
		set(fov, this.aspect, zNear, zFar);
	}
}
