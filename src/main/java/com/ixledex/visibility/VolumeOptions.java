package com.ixledex.visibility;

/**
 * Volume request flags: the type bits of {@link VolumeType} plus
 * oriented (volume in local space, without the object's own matrix), visible (none for hidden objects),
 * non-culled (none for culled objects) and sub-objects (leave out sub-objects such as geometries).
 */
public final class VolumeOptions {
	private static final int TYPE_MASK = 0xF;
	private static final int ORIENTED = 0x100;
	private static final int VISIBLE = 0x200;
	private static final int NON_CULLED = 0x400;
	private static final int SUB_OBJECTS = 0x800;

	private VolumeOptions() {
	}

	public static int axisAligned(final VolumeType type) { return type.volumeOptions; }

	public static int axisAlignedVisible(final VolumeType type) { return type.volumeOptions | VISIBLE; }

	public static int orientedVisible(final VolumeType type) { return type.volumeOptions | ORIENTED | VISIBLE; }

	/** The first type whose bit is set, in declaration order, or DEFAULT when none is. */
	public static VolumeType getType(final int options) {
		for (final VolumeType type : VolumeType.values())
			if ((options & type.volumeOptions) != 0) return type;
		return VolumeType.DEFAULT;
	}

	/** DEFAULT matches options without any type bit. */
	public static boolean isOfType(final int options, final VolumeType type) {
		return type == VolumeType.DEFAULT ? (options & TYPE_MASK) == 0 : (options & type.volumeOptions) != 0;
	}

	/** Adds the type's bit when the options name no type. */
	public static int withDefaultType(final int options, final VolumeType type) {
		return (options & TYPE_MASK) == 0 ? options | type.volumeOptions : options;
	}

	public static int withOrientedFlag(final int options) { return options | ORIENTED; }

	public static int withoutOrientedFlag(final int options) { return options & ~ORIENTED; }

	public static int withoutNonCulledFlag(final int options) { return options & ~NON_CULLED; }

	public static int withoutSubObjectsFlag(final int options) { return options & ~SUB_OBJECTS; }

	public static boolean hasOrientedFlag(final int options) { return (options & ORIENTED) != 0; }

	public static boolean hasVisibleFlag(final int options) { return (options & VISIBLE) != 0; }

	public static boolean hasNonCulledFlag(final int options) { return (options & NON_CULLED) != 0; }

	public static boolean hasSubObjectsFlag(final int options) { return (options & SUB_OBJECTS) != 0; }
}
