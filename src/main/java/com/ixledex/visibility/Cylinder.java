/*
 * Models an upright cylinder along Y, stored as the centre of its bottom disc, a radius and a full
 * height. It offers the same operations as the capsule volume: fitting around a matrix-transformed
 * cylinder, merging two into an enclosing cylinder, clamping points into it, and testing it
 * against another cylinder, a plane or a six-plane frustum. Scratch objects are taken from
 * MemoryAllocator and freed before each method returns. Mutators write into this and return it.
 */
package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public final class Cylinder implements IVolume<Cylinder> {

    /**
     * Centre of the bottom disc; getCenter adds height/2 and getTop adds height.
     */
    private final Vec3 bottom;
    private float radius;
    /**
     * Full height; there are no caps.
     */
    private float height;

    //region Ctor

    public static Cylinder empty() {
        return new Cylinder(Vec3.ZERO, 0f, 0f);
    }

    public Cylinder(Vec3 bottom, float radius, float height) {
        this.bottom = bottom.clone();
        this.radius = radius;
        this.height = height;
    }

    //endregion

    //region IVolume implementation

    public final String toString() {
        return "Cylinder(" + this.bottom.x + ", " + this.bottom.y + ", " + this.bottom.z + "; " + this.height + "; " + this.radius + ")";
    }

    public final Cylinder clone() {
        return new Cylinder(this.bottom, this.radius, this.height);
    }

    public final Cylinder set(Cylinder value) {
        this.bottom.set(value.bottom);
        this.radius = value.radius;
        this.height = value.height;
        return this;
    }

    public final float getVolume() {
        return 3.1415927F * this.radius * this.radius * this.height;
    }

    /**
     * Fits this cylinder around value after matrix. The centre is transformed as a point, and the
     * half-extents (r, h/2, r) go through the absolute 3x3 part. A scale of 3 on Y applied to r =
     * 1, h = 2 gives extents (1, 3, 1), so radius 1 and height 6. Value is fully read first, so it
     * may be this.
     */
    public final Cylinder transform(Cylinder value, Mat4x4 matrix) {
        Vec3 center = MemoryAllocator.allocVec3();
        Vec3 extents = MemoryAllocator.allocVec3();
        Mat4x4 abs = MemoryAllocator.allocMat();

        value.getCenter(center);
        extents.set(value.radius, value.height / 2.0f, value.radius);

        matrix.multiply(center, center);

        abs.set(matrix);
        abs.abs3x3();
        abs.transform(extents, extents);
        this.radius = MathFunc.max(extents.x, extents.z);
        this.height = extents.y * 2f;

        // Lower the new centre by half the new height to get the bottom disc centre.
        center.y -= this.height / 2.0f;
        this.bottom.set(center);

        MemoryAllocator.free(center);
        MemoryAllocator.free(extents);
        MemoryAllocator.free(abs);

        return this;
    }

    /**
     * Returns a new cylinder enclosing both, built the same way as for capsules. Since there are
     * no caps, the full vertical span from the lower bottom to the higher top becomes the height
     * directly.
     */
    public final Cylinder concatenate(Cylinder other) {
        float minHeight = MathFunc.min(bottom.y, other.bottom.y);
        float height = MathFunc.max(bottom.y + this.height, other.bottom.y + other.height) - minHeight;

        Vec3 bottom2d = MemoryAllocator.allocVec3();
        Vec3 otherBottom2d = MemoryAllocator.allocVec3();
        Vec3 deltaBottom2d = MemoryAllocator.allocVec3();
        bottom2d.set(this.bottom);
        bottom2d.y = 0.0f;
        otherBottom2d.set(other.bottom);
        otherBottom2d.y = 0.0f;
        deltaBottom2d.subtract(otherBottom2d, bottom2d);

        Cylinder result = Cylinder.empty();
        float deltaDistance2d;
        if ((deltaDistance2d = deltaBottom2d.magnitude()) <= MathFunc.abs(this.radius - other.radius)) {
            if (other.radius < this.radius) {
                result.set(this);
            } else {
                result.set(other);
            }
        } else {
            // For radii 1 and 2 with axes 3 apart: radius (3 + 1 + 2)/2 = 3, centred 2 from this
            // axis toward other's.
            float resultRadius = (deltaDistance2d + this.radius + other.radius) * 0.5f;
            deltaBottom2d.magnitude(resultRadius - this.radius);
            result.bottom.add(this.bottom, deltaBottom2d);
            result.radius = resultRadius;
        }

        result.bottom.y = minHeight;
        result.height = height;

        MemoryAllocator.free(bottom2d);
        MemoryAllocator.free(otherBottom2d);
        MemoryAllocator.free(deltaBottom2d);

        return result;
    }

    /**
     * Clamps point into the cylinder. A horizontal offset beyond the radius is shortened to the
     * radius, and y is clamped to the bottom..top range. point.y is read before result is written,
     * so result may be point. For a base at the origin, r = 1, h = 2, the point (3, 5, 0) becomes
     * (1, 2, 0).
     */
    public final Vec3 limitInVolume(Vec3 result, Vec3 point) {
        Vec3 deltaPoint = MemoryAllocator.allocVec3();
        deltaPoint.subtract(point, this.bottom);
        deltaPoint.y = 0.0f;
        float minY = bottom.y;
        float maxY = bottom.y + this.height;
        float y = MathFunc.clamp(point.y, minY, maxY);
        float deltaSqr = deltaPoint.magnitudeSqr();
        if (deltaSqr > this.radius * this.radius) {
            deltaPoint.magnitude(this.radius);
            result.add(this.bottom, deltaPoint);
        } else {
            result.set(point);
        }
        result.y = y;
        MemoryAllocator.free(deltaPoint);

        return result;
    }

    /**
     * Outside when the horizontal axis gap exceeds the sum of the radii or the y ranges do not
     * overlap. Inside when one cylinder's y range lies strictly within the other's and its circle
     * strictly within the other's; it does not report which holds which. Otherwise Intersect.
     */
    public final IntersectTest intersectTest(Cylinder other) {
        float deltaX = this.bottom.x - other.bottom.x;
        float deltaY = this.bottom.z - other.bottom.z;
        float dist = MathFunc.sqrt(deltaX * deltaX + deltaY * deltaY);
        if (dist > this.radius + other.radius)
            return IntersectTest.Outside;

        float localHeight = this.bottom.y;
        float localTop = this.bottom.y + this.height;
        float otherHeight = other.bottom.y;
        float otherTop = other.bottom.y + other.height;
        if (((localHeight > otherTop || localTop < otherHeight) |
                (otherHeight > localTop || otherTop < localHeight))) {
            return IntersectTest.Outside;
        }

        if (((localHeight > otherHeight && localTop < otherTop && dist + this.radius < other.radius) |
                (otherHeight > localHeight && otherTop < localTop && dist + other.radius < this.radius))) {
            return IntersectTest.Inside;
        }

        return IntersectTest.Intersect;
    }

    public final Cylinder interpolate(Cylinder a, Cylinder b, float factor) {
        this.bottom.interpolate(a.bottom, b.bottom, factor);
        this.radius = Interpolator.interpolate(a.radius, b.radius, factor);
        this.height = Interpolator.interpolate(a.height, b.height, factor);
        return this;
    }

    /**
     * Writes start + end·factor per component, with no clamping.
     */
    public final Cylinder addScale(Cylinder start, Cylinder end, float factor) {
        this.bottom.addScale(start.bottom, end.bottom, factor);
        this.radius = start.radius + end.radius * factor;
        this.height = start.height + end.height * factor;
        return this;
    }

    public final Cylinder subtract(Cylinder a, Cylinder b) {
        this.bottom.subtract(a.bottom, b.bottom);
        this.radius = a.radius - b.radius;
        this.height = a.height - b.height;
        return this;
    }

    /**
     * Returns true unless the whole cylinder is behind one of the six planes, so a partly visible
     * cylinder still counts.
     */
    public final boolean insideFrustum(Frustum frustum) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        boolean inside = true;

        Vec3 axis = Vec3.AXIS_Y;

        for (int index = 0; index < 6; index++) {
            Plane plane = frustum.getPlane(index);
            float distance = plane.distance(center);

            float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

            // Reach along the normal: the axis gives (h/2)·cosθ and the end discs give r·sinθ. For
            // r = 1 and h = 2, a plane facing along Y gives 1, and a vertical plane gives 1.
            float maxDistance = (this.height / 2) * planeCos +
                    (this.radius) * MathFunc.sqrt(1 - planeCos * planeCos);

            if (distance + maxDistance <= 0) {
                inside = false;
                break;
            }
        }

        MemoryAllocator.free(center);

        return inside;
    }

    /**
     * Starts as Inside and drops to Intersect when a plane cuts the cylinder. Being fully behind
     * any plane returns Outside at once, even after an Intersect.
     */
    public final IntersectTest intersectTest(Frustum frustum) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        IntersectTest result = IntersectTest.Inside;

        Vec3 axis = Vec3.AXIS_Y;

        for (int index = 0; index < 6; index++) {
            Plane plane = frustum.getPlane(index);
            float distance = plane.distance(center);

            float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

            float maxDistance0 = (this.height / 2) * planeCos;
            float maxDistance1 = (this.radius) * MathFunc.sqrt(1 - planeCos * planeCos);
            float maxDistance = maxDistance0 + maxDistance1;

            if (distance + maxDistance <= 0) {
                result = IntersectTest.Outside;
                break;
            }

            if (distance - maxDistance < 0)
                result = IntersectTest.Intersect;
        }

        MemoryAllocator.free(center);

        return result;
    }

    /**
     * The same reach test for one plane; lying fully on the positive side is Inside.
     */
    public final IntersectTest intersectTest(Plane plane) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        Vec3 axis = Vec3.AXIS_Y;

        float distance = plane.distance(center);

        float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

        float maxDistance0 = (this.height / 2) * planeCos;
        float maxDistance1 = (this.radius) * MathFunc.sqrt(1 - planeCos * planeCos);
        float maxDistance = maxDistance0 + maxDistance1;

        IntersectTest result;
        if (distance + maxDistance <= 0) {
            result = IntersectTest.Outside;
        } else if (distance - maxDistance < 0) {
            result = IntersectTest.Intersect;
        } else  {
            result = IntersectTest.Inside;
        }

        MemoryAllocator.free(center);

        return result;
    }

    /**
     * With returnMax true this returns the signed distance of the cylinder point lowest along the
     * normal (distance - reach); with false it returns the highest (distance + reach).
     */
    public final float distanceToPlane(Plane plane, boolean returnMax) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        Vec3 axis = Vec3.AXIS_Y;

        float distance = plane.distance(center);

        float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

        float maxDistance0 = (this.height / 2) * planeCos;
        float maxDistance1 = (this.radius) * MathFunc.sqrt(1 - planeCos * planeCos);
        float maxDistance = maxDistance0 + maxDistance1;

        MemoryAllocator.free(center);

        return returnMax ? distance - maxDistance : distance + maxDistance;
    }

    //endregion

    //region Constructor helper

    public final void set(Vec3 bottom, float radius, float height) {
        this.bottom.set(bottom);
        this.radius = radius;
        this.height = height;
    }

    //endregion

    //region Getters and Setters

    public final Vec3 getBottom(Vec3 result) {
        result.set(this.bottom);
        return result;
    }

    public final void setBottom(Vec3 value) {
        this.bottom.set(value);
    }

    public final Vec3 getTop(Vec3 result) {
        result.set(this.bottom);
        result.y += this.height;
        return result;
    }

    public final Vec3 getCenter(Vec3 result) {
        result.set(this.bottom);
        result.y += this.height / 2;
        return result;
    }

    public final float getRadius() {
        return this.radius;
    }

    public final void setRadius(float value) {
        this.radius = value;
    }

    public final float getHeight() {
        return this.height;
    }

    public final void setHeight(float value) {
        this.height = value;
    }

    //endregion
}
