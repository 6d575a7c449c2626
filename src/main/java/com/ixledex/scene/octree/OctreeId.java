/*
 * Packs a node's three grid coordinates and its level into one long and reads the coordinates
 * back; the mutable id lets a child's coordinates and level be edited before they are frozen into
 * an immutable one.
 */
package com.ixledex.scene.octree;

final class OctreeId {

	/** Packs 16 bits per axis above the level, which takes the lower byte. */
	public static long packId(final int x, final int y, final int z, final int level) { return (x & 0xFFFFL) << 8 | (y & 0xFFFFL) << 24 | (z & 0xFFFFL) << 40 | (level & 0xFFL); }

	/**
	 * Coordinates come back unsigned in 0..65535, so a negative value given to packId returns as
	 * its low 16 bits, -1 as 65535. The level has no extractor; Octree reads it as the low byte.
	 */
	public static int extractX(final long id) { return (int) ((id >>> 8) & 0xFFFF); }

	public static int extractY(final long id) { return (int) ((id >>> 24) & 0xFFFF); }

	public static int extractZ(final long id) { return (int) ((id >>> 40) & 0xFFFF); }

	public static final class MutableOctreeId {
		public int locX;
		public int locY;
		public int locZ;
		public int level;

		public MutableOctreeId() { this(0, 0, 0, -1); }

		public MutableOctreeId(final int x, final int y, final int z, final int level) {
			this.locX = x;
			this.locY = y;
			this.locZ = z;
			this.level = level;
		}

		public final ImmutableOctreeId immutable() { return new ImmutableOctreeId(locX, locY, locZ, level); }

	}

	public static final class ImmutableOctreeId {
		public final int locX;
		public final int locY;
		public final int locZ;
		public final int level;

		public ImmutableOctreeId(final int x, final int y, final int z, final int level) {
			this.locX = x;
			this.locY = y;
			this.locZ = z;
			this.level = level;
		}

		public final MutableOctreeId mutable() { return new MutableOctreeId(locX, locY, locZ, level); }

		/**
		 * Axis 0, 1 and 2 map to x, y and z; any other value throws.
		 */
		public final int loc(final int axis) {
			switch (axis) {
			case 0:
				return this.locX;
			case 1:
				return this.locY;
			case 2:
				return this.locZ;
			}
			throw new IllegalArgumentException();
		}

		public final long pack() { return OctreeId.packId(locX, locY, locZ, level); }

	}
}
