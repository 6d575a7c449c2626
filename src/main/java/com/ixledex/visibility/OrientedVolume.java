package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;

/**
 * A volume placed by a matrix. Tests run on the axis aligned volume of the same type that encloses the placed
 * volume, computed once per placement.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrientedVolume implements IVolume<OrientedVolume> {

	private IVolume volume;
	private final Mat4x4 matrix = Mat4x4.identity();
	private IVolume axisAligned;

	OrientedVolume() {
	}

	/**
	 * @return <code>volume</code> placed by a copy of <code>matrix</code>; <code>volume</code> itself when either is
	 *         <code>null</code> (a <code>null</code> matrix stands for identity)
	 */
	public static IVolume<?> of(final IVolume<?> volume, final Mat4x4 matrix) {
		if (volume == null || matrix == null) return volume;
		return new OrientedVolume().place(volume, matrix);
	}

	/** An oriented volume is unwrapped, so its matrix is applied before <code>matrix</code>. */
	final OrientedVolume place(final IVolume<?> volume, final Mat4x4 matrix) {
		if (volume instanceof OrientedVolume) {
			final OrientedVolume oriented = (OrientedVolume) volume;
			if (matrix == null) this.matrix.set(oriented.matrix);
			else this.matrix.multiply(matrix, oriented.matrix);
			this.volume = oriented.volume;
		} else {
			if (matrix == null) this.matrix.setIdentity();
			else this.matrix.set(matrix);
			this.volume = volume;
		}
		this.axisAligned = null;
		return this;
	}

	public final IVolume<?> getAxisAlignedVolume() {
		if (this.axisAligned == null) this.axisAligned = this.volume.clone().transform(this.volume, this.matrix);
		return this.axisAligned;
	}

	@Override
	public final String toString() {
		return "Oriented(" + this.volume + ")";
	}

	/** Shares the placed volume of <code>value</code>. */
	@Override
	public final OrientedVolume set(final OrientedVolume value) {
		return place(value, null);
	}

	@Override
	public final OrientedVolume clone() {
		return new OrientedVolume().place(this.volume.clone(), this.matrix);
	}

	/** The merged axis aligned volumes, placed by identity. */
	@Override
	public final OrientedVolume concatenate(final OrientedVolume other) {
		return new OrientedVolume().place(Volumes.concatenate(getAxisAlignedVolume(), other.getAxisAlignedVolume()), null);
	}

	@Override
	public final IntersectTest intersectTest(final OrientedVolume other) {
		return Volumes.intersectTest(getAxisAlignedVolume(), other.getAxisAlignedVolume());
	}

	@Override
	public final IntersectTest intersectTest(final Plane plane) {
		return getAxisAlignedVolume().intersectTest(plane);
	}

	@Override
	public final boolean insideFrustum(final Frustum frustum) {
		return getAxisAlignedVolume().insideFrustum(frustum);
	}

	@Override
	public final float distanceToPlane(final Plane plane, final boolean returnMax) {
		return getAxisAlignedVolume().distanceToPlane(plane, returnMax);
	}

	@Override
	public final Vec3 limitInVolume(final Vec3 result, final Vec3 point) {
		return getAxisAlignedVolume().limitInVolume(result, point);
	}

	/** Sets this to <code>value</code> placed further by <code>matrix</code>, staying oriented. */
	@Override
	public final OrientedVolume transform(final OrientedVolume value, final Mat4x4 matrix) {
		return place(value, matrix);
	}

	/** Blends the axis aligned volumes, placed by identity. */
	@Override
	public final OrientedVolume interpolate(final OrientedVolume a, final OrientedVolume b, final float factor) {
		final IVolume start = a.getAxisAlignedVolume();
		return place(start.clone().interpolate(start, b.getAxisAlignedVolume(), factor), null);
	}
}
