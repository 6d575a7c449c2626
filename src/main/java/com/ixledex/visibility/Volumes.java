package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;

/**
 * Treats a fixed set of boundables as one boundable whose volume encloses all of them.
 */
public class Volumes implements IBoundable {

    private final Array<IBoundable> boundables;

    public Volumes(Array<IBoundable> boundables) {
        this.boundables = boundables;
    }

    public Volumes(IBoundable[] boundables) {
        this.boundables = Array.of(boundables);
    }

    @Override
    public IVolume<?> getVolume(int volumeOptions) {
        return getVolume(volumeOptions, boundables);
    }

    /**
     * Determines a volume that includes all given {@link IBoundable}s specified by <code>boundables</code>.
     *
     * @param volumeOptions
     * @param boundables
     * @return The resulting volume.
     */
    public static IVolume<?> getVolume(int volumeOptions, Array<? extends IBoundable> boundables) {
        int options = volumeOptions;
        // With more than one boundable, the options passed to each child default to BOX and drop
        // the oriented flag. A single boundable gets the caller's options unchanged.
        if (boundables.size() > 1) options = VolumeOptions.withoutOrientedFlag(VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX));

        // An empty array returns null. The first child volume is kept as is, because concatenate
        // with null returns the other argument untouched.
        IVolume volume = null;
        for (int i = 0; i < boundables.size(); i++) volume = concatenate(volume, boundables.get(i).getVolume(options));
        return volume;
    }

    /**
     * Tries to detect a collision between <code>volume1</code> and <code>volume2</code>.
     *
     * @param volume1
     * @param volume2
     * @return Result of test.
     */
    public static IntersectTest intersectTest(IVolume volume1, IVolume volume2) {
        volume1 = Volumes.toAxisAligned(volume1);
        volume2 = Volumes.toAxisAligned(volume2);

        // Exact class comparison: two volumes of the same concrete type use their own test. Any
        // mix falls back to comparing enclosing boxes. convertToBox throws for types it does not
        // know.
        if (volume1.getClass() == volume2.getClass()) return volume1.intersectTest(volume2);
        else return convertToBox(Box.empty(), volume1).intersectTest(convertToBox(Box.empty(), volume2));
    }

    /**
     * Transforms <code>volume2</code> using <code>modelMatrix</code> and then merges it with <code>volume1</code>. The result is an
     * axis aligned volume unless <code>volume1</code> is <code>null</code>, in which case the oriented <code>volume2</code> is returned.
     *
     * @param volume1     Volume 1.
     * @param volume2     Volume 2.
     * @param modelMatrix Transformation for <code>volume2</code>
     * @return Oriented or axis aligned volume representing the merged volumes.
     */
    public static IVolume concatenate(IVolume volume1, IVolume volume2, Mat4x4 modelMatrix) {
        // Orientation is applied before merging. When volume1 is null, the oriented volume2 comes
        // back without being made axis aligned.
        return concatenate(volume1, OrientedVolume.of(volume2, modelMatrix));
    }

    public static final IVolume<?> concatenate(IVolume volume1, IVolume volume2) {
        // Neither null check converts to axis aligned, so a lone oriented volume stays oriented.
        if (volume1 == null) return volume2;
        if (volume2 == null) return volume1;

        volume1 = toAxisAligned(volume1);
        volume2 = toAxisAligned(volume2);
        return volume1.concatenate(volume2);
    }

    /**
     * @param volume
     * @return Converts oriented volume to axis aligned volume.
     */
    public static IVolume toAxisAligned(IVolume volume) {
        // Matches OrientedVolume exactly, so subclasses pass through unconverted. Null returns
        // null.
        if (volume != null && volume.getClass() == OrientedVolume.class) {
            return ((OrientedVolume) volume).getAxisAlignedVolume();
        }

        return volume;
    }

    /**
     * Multiplies <code>transform</code> by the transformable's matrix into <code>result</code>; returns <code>transform</code>
     * unchanged if the transformable has no transform or an identity one.
     */
    public static Mat4x4 multiply(Mat4x4 result, Mat4x4 transform, ITransformable transformable) {
        Mat4x4 out = transform;
        // The temporary transform is returned to the allocator before leaving. The result is
        // either transform itself or result.
        Transform tmpTransform = MemoryAllocator.allocTransform();
        Transform objectTransform = transformable.getTransform(tmpTransform);
        // getMatrix is given result, and result is then the product's output. If result were the
        // same instance as transform, transform's values would be overwritten before the multiply.
        if (objectTransform != null && !objectTransform.isIdentity()) out = Mat4x4.multiply(result, transform, objectTransform.getMatrix(result));

        MemoryAllocator.free(tmpTransform);
        return out;
    }

    public static IVolume<?> createVolume(VolumeType type, float size) {
        // size is the full extent. For example, size 2 gives a box from -1 to 1 on every axis and
        // a sphere of radius 1.
        final float halfSize = size / 2f;
        switch (type) {
            case BOX:
            case DEFAULT:
                return new Box(new Vec3(-halfSize, -halfSize, -halfSize), new Vec3(halfSize, halfSize, halfSize));
            case SPHERE:
                return new Sphere(Vec3.ZERO, halfSize);
            case CYLINDER:
                return new Cylinder(new Vec3(0, -halfSize, 0), halfSize, size);
            case CAPSULE:
                return new Capsule(new Vec3(0, -halfSize, 0), halfSize, 0);
            default:
                // Any VolumeType without a case throws.
                throw new IllegalArgumentException();
        }
    }

    /**
     * @param volume
     * @return Specified volume as {@link Box} volume or <code>null</code>.
     */
    public static Box asBox(IVolume<?> volume) {
        // Oriented volumes are unwrapped to their axis aligned form before the type check. A null
        // or non-box volume gives null.
        IVolume<?> tVolume = toAxisAligned(volume);
        if (tVolume instanceof Box) return (Box)tVolume;
        else return null;
    }

    /**
     * @param volume
     * @return Specified volume as {@link Sphere} volume or <code>null</code>.
     */
    public static Sphere asSphere(IVolume<?> volume) {
        IVolume<?> tVolume = toAxisAligned(volume);
        if (tVolume instanceof Sphere) return (Sphere)tVolume;
        else return null;
    }

    /**
     * @param volume
     * @return Specified volume as {@link Cylinder} volume or <code>null</code>.
     */
    public static Cylinder asCylinder(IVolume<?> volume) {
        IVolume<?> tVolume = toAxisAligned(volume);
        if (tVolume instanceof Cylinder) return (Cylinder)tVolume;
        else return null;
    }

    /**
     * @param volume
     * @return Specified volume as {@link Capsule} volume or <code>null</code>.
     */
    public static Capsule asCapsule(IVolume<?> volume) {
        IVolume<?> tVolume = toAxisAligned(volume);
        if (tVolume instanceof Capsule) return (Capsule)tVolume;
        else return null;
    }

    /**
     * Converts input volume to {@link Box} only if it supports intersection tests with {@link Box} volume.
     *
     * @param result Resulting box.
     * @param volume Volume that should be converted to box.
     * @return Resulting volume.
     */
    public static Box convertToBox(Box result, IVolume<?> volume) {
        IVolume<?> tVolume = toAxisAligned(volume);
        // A box is copied into result. Other shapes are replaced by the box that encloses them.
        if (tVolume instanceof Box) result.set((Box)tVolume);
        else {
            // Temporaries from the allocator, released after the shape is converted.
            Vec3 center = MemoryAllocator.allocVec3();
            Vec3 size = MemoryAllocator.allocVec3();
            if (tVolume instanceof Sphere) {
                Sphere sphere = (Sphere)tVolume;
                float r2 = sphere.getRadius() * 2;
                // The edge equals the diameter: radius 3 gives a 6x6x6 cube.
                result.setCenterAndSize(sphere.getCenter(center), size.set(r2, r2, r2));
            }
            else if (tVolume instanceof Cylinder) {
                Cylinder cylinder = (Cylinder)tVolume;
                float r2 = cylinder.getRadius() * 2;
                // Height runs along y: radius 1 and height 4 give a 2x4x2 box.
                result.setCenterAndSize(cylinder.getCenter(center), size.set(r2, cylinder.getHeight(), r2));
            }
            else if (tVolume instanceof Capsule) {
                Capsule capsule = (Capsule)tVolume;
                float r2 = capsule.getRadius() * 2;
                // The caps add one radius at each end: radius 1 and height 4 give a 2x6x2 box.
                result.setCenterAndSize(capsule.getCenter(center), size.set(r2, capsule.getHeight() + r2, r2));
            }
            else throw new UnsupportedOperationException();

            MemoryAllocator.free(center);
            MemoryAllocator.free(size);
        }

        return result;
    }

    /**
     * Determines center of <code>volume</code>.
     *
     * @param center Resulting center.
     * @param volume Volume whose center must be determined.
     * @return Center of <code>volume</code>.
     */
    public static Vec3 getCenter(Vec3 center, IVolume<?> volume) {
        // Types other than the four shapes throw UnsupportedOperationException.
        IVolume<?> tVolume = toAxisAligned(volume);
        if (tVolume instanceof Box) return ((Box)tVolume).getCenter(center);
        else if (tVolume instanceof Sphere) return ((Sphere)tVolume).getCenter(center);
        else if (tVolume instanceof Cylinder) return ((Cylinder)tVolume).getCenter(center);
        else if (tVolume instanceof Capsule) return ((Capsule)tVolume).getCenter(center);
        else throw new UnsupportedOperationException();
    }
}
