/*
 * Bundles the packed per-vertex joint influences of one vertex data with four optional arrays of
 * per-joint bounding volumes, one array per volume type. getBoneBvs builds the array for a
 * requested type on demand from bind-pose positions and caches it in the matching field; trim and
 * clone carry those arrays along. write and read share one layout in which each volume array is
 * preceded by its length, or by -1 when it is null.
 */
package com.ixledex.model;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

import app.render.ModelVolumes;

/** Skinning of a vertex data: the influences per vertex and optional bounding volumes per joint. */
public final class SkinData implements Cloneable {
	public SkinVertices skinVertices;
	/** Per joint volumes of the vertices the joint moves, or null when not computed. */
	public Box[] boxes;
	/**
	 * Same as boxes for spheres, cylinders and capsules; each is set only by getBoneBvs, read,
	 * trim or clone.
	 */
	public Sphere[] spheres;
	public Cylinder[] cylinders;
	public Capsule[] capsules;
	
	public SkinData(final int numVertices) {
		this.skinVertices = new SkinVertices(numVertices);
	}
	
	/** Keeps the vertices flagged in trim (count flags set); joint volumes are kept. */
	public final SkinData trim(final boolean[] trim, final int count) {
		// Created with zero vertices because its skinVertices is replaced on the next line.
		final SkinData s = new SkinData(0);
		s.skinVertices = this.skinVertices.trim(trim, count);
		// The volume arrays are shared by reference with this SkinData rather than copied.
		s.boxes = this.boxes;
		s.spheres = this.spheres;
		s.cylinders = this.cylinders;
		s.capsules = this.capsules;
		return s;
	}
	
	/**
	 * @return per joint of skeleton the volume of type (DEFAULT: box) around the bind-pose vertices of geometry
	 * that the joint moves, null for a joint moving none; computed on first use and kept
	 */
	public final IVolume<?>[] getBoneBvs(final Skeleton skeleton, final GeometryData geometry, final VolumeType type) {
		// n is the number of joints in the skeleton's bind pose, which sets the length of the
		// volume array.
		final int n = skeleton.getBindPose().joints.length;
		// SPHERE, CYLINDER and CAPSULE map to their own fields; any other type, DEFAULT included,
		// maps to boxes.
		IVolume<?>[] v = switch (type) { case SPHERE -> this.spheres; case CYLINDER -> this.cylinders; case CAPSULE -> this.capsules; default -> this.boxes; };
		// A cached array is reused only when its length equals the joint count; e.g. 20 cached
		// boxes for a 24-joint skeleton are rebuilt.
		if (v != null && v.length == n) return v;
		// Each new array is stored in its field in the same expression, so it is cached before its
		// entries are filled.
		v = switch (type) {
			case SPHERE -> this.spheres = new Sphere[n];
			case CYLINDER -> this.cylinders = new Cylinder[n];
			case CAPSULE -> this.capsules = new Capsule[n];
			default -> this.boxes = new Box[n];
		};
		// DEFAULT is computed as BOX, matching the boxes field it is cached in.
		final VolumeType t = type == VolumeType.DEFAULT ? VolumeType.BOX : type;
		final Vec3Array positions = geometry.getVertices().getBindPosePos();
		// Every joint index from 0 to n-1 is passed to computeSkinVolume with the bind-pose
		// positions and all influences; a joint moving no vertex gets null.
		for (int i = 0; i < n; i++) v[i] = ModelVolumes.computeSkinVolume(t, positions, this.skinVertices, i);
		return v;
	}
	
	@Override
	public final SkinData clone() {
		final SkinData s = new SkinData(0);
		s.skinVertices = this.skinVertices.clone();
		// Cloning a volume array makes a new array holding the same volume objects, so only the
		// arrays are copied.
		s.boxes = this.boxes == null ? null : this.boxes.clone();
		s.spheres = this.spheres == null ? null : this.spheres.clone();
		s.cylinders = this.cylinders == null ? null : this.cylinders.clone();
		s.capsules = this.capsules == null ? null : this.capsules.clone();
		return s;
	}
	
	final void write(final ByteOutputStream out) throws IOException {
		// Layout: a zero byte, the vertex count, the joint index bytes, the weight bytes, then the
		// four volume arrays in box, sphere, cylinder, capsule order.
		out.writeByte((byte) 0);
		final int n = this.skinVertices.length;
		out.writeInt(n);
		// Only the vertex count is written before the byte arrays, because read sizes both arrays
		// from it as SkinVertex.MAX_WEIGHTS bytes per vertex.
		out.writeBytes(this.skinVertices.jointIndices, 0, this.skinVertices.jointIndices.length);
		out.writeBytes(this.skinVertices.weights, 0, this.skinVertices.weights.length);
		// -1 marks a null array, distinct from an empty one of length 0.
		out.writeInt(this.boxes == null ? -1 : this.boxes.length);
		if (this.boxes != null)
			for (final Box b : this.boxes)
				Model.writeBox(out, b);
		out.writeInt(this.spheres == null ? -1 : this.spheres.length);
		if (this.spheres != null)
			for (final Sphere s : this.spheres)
				Model.writeSphere(out, s);
		out.writeInt(this.cylinders == null ? -1 : this.cylinders.length);
		if (this.cylinders != null)
			for (final Cylinder c : this.cylinders)
				Model.writeCylinder(out, c);
		out.writeInt(this.capsules == null ? -1 : this.capsules.length);
		if (this.capsules != null)
			for (final Capsule c : this.capsules)
				Model.writeCapsule(out, c);
	}
	
	static final SkinData read(final ByteInputStream in) throws IOException {
		// The leading byte is read and ignored.
		in.readByte();
		final int n = in.readInt();
		if (n < 0)
			throw new IOException("Invalid skin vertex count: " + n);
		// Creating SkinData with n sizes both byte arrays to n times SkinVertex.MAX_WEIGHTS, the
		// exact amount write emitted.
		final SkinData s = new SkinData(n);
		in.readBytes(s.skinVertices.jointIndices, 0, s.skinVertices.jointIndices.length);
		in.readBytes(s.skinVertices.weights, 0, s.skinVertices.weights.length);
		int c = in.readInt();
		// A negative length leaves the field null, matching the -1 written for a null array.
		if (c >= 0) {
			s.boxes = new Box[c];
			for (int i = 0; i < c; i++)
				s.boxes[i] = Model.readBox(in);
		}
		// c is reused for each following array, read in the same order write used.
		if ((c = in.readInt()) >= 0) {
			s.spheres = new Sphere[c];
			for (int i = 0; i < c; i++)
				s.spheres[i] = Model.readSphere(in);
		}
		if ((c = in.readInt()) >= 0) {
			s.cylinders = new Cylinder[c];
			for (int i = 0; i < c; i++)
				s.cylinders[i] = Model.readCylinder(in);
		}
		if ((c = in.readInt()) >= 0) {
			s.capsules = new Capsule[c];
			for (int i = 0; i < c; i++)
				s.capsules[i] = Model.readCapsule(in);
		}
		return s;
	}
}
