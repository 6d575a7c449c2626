/*
 * Models a capsule whose axis is always vertical (along Y): a straight part of length height,
 * capped by two hemispheres of the same radius, and stored from its lowest point. The class
 * supports visibility work: fitting the capsule around a matrix-transformed capsule, merging two
 * capsules into one that encloses both, clamping points into it, and testing it against another
 * capsule, a plane or a six-plane frustum. Scratch vectors and matrices come from MemoryAllocator
 * and are freed before each method returns. Methods that take a result argument write into it.
 * Most mutators write into this and return it, so calls can be chained.
 */
package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

public class Capsule implements IVolume<Capsule> {

    /**
     * Lowest point of the lower cap, not the centre of that cap's circle; getCenter and getTop add
     * half of, or all of, getTotalHeight to its y. The constructor stores a clone of the argument,
     * and later changes go through set.
     */
    private final Vec3 bottom;
    /**
     * Radius of both the hemispherical caps and the straight part.
     */
    private float radius;
    /**
     * Length of the straight part only; the full vertical extent is height + 2·radius.
     */
    private float height;

    //region Ctor

    public static Capsule empty() {
        return new Capsule(Vec3.ZERO, 0, 0);
    }

    public Capsule(Vec3 bottom, float radius, float height) {
        this.bottom = bottom.clone();
        this.radius = radius;
        this.height = height;
    }

    //endregion

    //region IVolume implementation

    public final String toString() {
        return "Capsule(" + this.bottom.x + ", " + this.bottom.y + ", " + this.bottom.z + "; " + this.height + "; " + this.radius + ")";
    }

    public final Capsule clone() {
        return new Capsule(this.bottom, this.radius, this.height);
    }

    public final Capsule set(Capsule value) {
        this.bottom.set(value.bottom);
        this.radius = value.radius;
        this.height = value.height;
        return this;
    }

    public final float getVolume() {
        // π·r²·h for the straight part plus 4/3·π·r³ for the two caps, which together form one
        // sphere; for r = 1 and h = 2 this is about 6.28 + 4.19 = 10.47.
        return 3.1415927F * this.radius * this.radius * this.height + this.radius * this.radius * this.radius * 4.1887903F;
    }

    /**
     * Fits this capsule around value after matrix. The centre is transformed as a point, and the
     * half-extents (r, totalHeight/2, r) go through the matrix with its 3x3 part made absolute,
     * which gives an axis-aligned half-size. Everything needed from value is read before this is
     * written, so value may be this.
     */
    public final Capsule transform(Capsule value, Mat4x4 matrix) {
        Vec3 center = MemoryAllocator.allocVec3();
        Vec3 extents = MemoryAllocator.allocVec3();
        Mat4x4 abs = MemoryAllocator.allocMat();

        value.getCenter(center);
        extents.set(value.radius, value.getTotalHeight() / 2.0f, value.radius);

        matrix.multiply(center, center);

        abs.set(matrix);
        abs.abs3x3();
        abs.transform(extents, extents);
        // The wider horizontal half-extent becomes the radius, and the caps are removed from the
        // vertical half-extent. With identity on r = 1, h = 2: extents (1, 2, 1) give radius 1 and
        // height (2 - 1)·2 = 2. A vertical half-extent smaller than the radius clamps height to 0.
        this.radius = MathFunc.max(extents.x, extents.z);
        this.height = MathFunc.max((extents.y - this.radius) * 2f, 0.0f);

        // The centre minus half the new total height is the lowest point, which is what bottom
        // holds.
        center.y -= this.getTotalHeight() / 2.0f;
        this.bottom.set(center);

        MemoryAllocator.free(center);
        MemoryAllocator.free(extents);
        MemoryAllocator.free(abs);

        return this;
    }

    /**
     * Returns a new capsule enclosing both and changes neither. Vertically it spans from the lower
     * bottom to the higher top. Horizontally, with y dropped, its circle encloses both axis
     * circles.
     */
    public final Capsule concatenate(Capsule other) {
        float minHeight = MathFunc.min(bottom.y, other.bottom.y);
        float height = MathFunc.max(bottom.y + this.getTotalHeight(), other.bottom.y + other.getTotalHeight()) - minHeight;

        Vec3 bottom2d = MemoryAllocator.allocVec3();
        Vec3 otherBottom2d = MemoryAllocator.allocVec3();
        Vec3 deltaBottom2d = MemoryAllocator.allocVec3();
        bottom2d.set(this.bottom);
        bottom2d.y = 0.0f;
        otherBottom2d.set(other.bottom);
        otherBottom2d.y = 0.0f;
        deltaBottom2d.subtract(otherBottom2d, bottom2d);

        Capsule result = Capsule.empty();
        float deltaDistance2d;
        // When one circle lies inside the other (centre gap ≤ radius difference), the axis and
        // radius of the capsule with the larger radius are copied.
        if ((deltaDistance2d = deltaBottom2d.magnitude()) <= MathFunc.abs(this.radius - other.radius)) {
            if (other.radius < this.radius) {
                result.set(this);
            } else {
                result.set(other);
            }
        } else {
            // Otherwise the smallest circle around both has radius (d + r0 + r1)/2, and its centre
            // lies toward other's axis, resultRadius - r0 from this one. For example, r0 = r1 = 1
            // at x = 0 and x = 4 gives radius 3 centred at x = 2, spanning -1..5.
            float resultRadius = (deltaDistance2d + this.radius + other.radius) * 0.5f;
            deltaBottom2d.magnitude(resultRadius - this.radius);
            result.bottom.add(this.bottom, deltaBottom2d);
            result.radius = resultRadius;
        }

        // This overwrites the y set by add. The caps come out of the full span, so height is span
        // - 2·radius, clamped at 0.
        result.bottom.y = minHeight;
        result.height = MathFunc.max(height - 2 * result.radius, 0f);

        MemoryAllocator.free(bottom2d);
        MemoryAllocator.free(otherBottom2d);
        MemoryAllocator.free(deltaBottom2d);

        return result;
    }

    /**
     * Picks the part of the capsule nearest in y. Above the upper cap centre, the point is clamped
     * by a Sphere at that centre. Below the lower cap centre, it is clamped by a Sphere there.
     * Between the two, it is clamped by a Cylinder covering the straight part.
     */
    public final Vec3 limitInVolume(Vec3 result, Vec3 point) {
        Vec3 axis = MemoryAllocator.allocVec3();
        this.getCenter(axis);
        float y = point.y;
        float minY = this.bottom.y + this.radius;
        float maxY = this.bottom.y + this.getTotalHeight() - this.radius;
        if (y > maxY) {
            axis.y += this.height / 2;
            new Sphere(axis, this.radius).limitInVolume(result, point);
        } else {
            // Starting from the centre, half the straight length down reaches the lower cap
            // centre, which is also the base of the straight part used for the Cylinder.
            axis.y -= this.height / 2;
            if (y < minY) {
                new Sphere(axis, this.radius).limitInVolume(result, point);
            } else {
                new Cylinder(axis, this.radius, this.height).limitInVolume(result, point);
            }
        }
        MemoryAllocator.free(axis);

        return result;
    }

    /**
     * Treats each capsule as a swept sphere. An axis gap above the sum of the radii is Outside, a
     * gap below the radius difference is Inside, and anything else is Intersect.
     */
    public IntersectTest intersectTest(Capsule other) {
        float dist = this.closestDistance(other);
        if (dist > this.radius + other.radius)
            return IntersectTest.Outside;
        else if (dist < MathFunc.max(this.radius, other.radius) - MathFunc.min(this.radius, other.radius))
            return IntersectTest.Inside;
        else
            return IntersectTest.Intersect;
    }

    /**
     * Estimates the gap between the two vertical axis segments, whose endpoints are the cap
     * centres. Each endpoint's y is clamped into the other range and then back into its own, and
     * the smallest of four endpoint distances is returned. For y 0..2 against 1..5, the pairs meet
     * at y 1 and y 2, leaving only the horizontal gap. For 0..2 against 3..5, this capsule's ends
     * move to y 2 and the other's to y 3.
     */
    public final float closestDistance(Capsule other) {
        Vec3 pb0 = MemoryAllocator.allocVec3();
        Vec3 pt0 = MemoryAllocator.allocVec3();
        Vec3 pb1 = MemoryAllocator.allocVec3();
        Vec3 pt1 = MemoryAllocator.allocVec3();

        Vec3 v0 = this.getCenter(pb0).add(0, -this.height / 2, 0);
        Vec3 v1 = this.getCenter(pt0).add(0, this.height / 2, 0);
        Vec3 v2 = other.getCenter(pb1).add(0, -other.height / 2, 0);
        Vec3 v3 = other.getCenter(pt1).add(0, other.height / 2, 0);

        float min0 = v0.y;
        float max0 = v1.y;
        float min1 = v2.y;
        float max1 = v3.y;

        v0.y = MathFunc.clamp(MathFunc.clamp(v0.y, min1, max1), min0, max0);
        v1.y = MathFunc.clamp(MathFunc.clamp(v1.y, min1, max1), min0, max0);
        v2.y = MathFunc.clamp(MathFunc.clamp(v2.y, min0, max0), min1, max1);
        v3.y = MathFunc.clamp(MathFunc.clamp(v3.y, min0, max0), min1, max1);

        float distanceLine0Line1 = v0.distance(v2);
        float distanceLine0Line2 = v0.distance(v3);
        float distanceLine1Line1 = v1.distance(v2);
        float distanceLine1Line2 = v1.distance(v3);

        float min = MathFunc.min(MathFunc.min(distanceLine0Line1, distanceLine0Line2),
                MathFunc.min(distanceLine1Line1, distanceLine1Line2));

        MemoryAllocator.free(pb0);
        MemoryAllocator.free(pt0);
        MemoryAllocator.free(pb1);
        MemoryAllocator.free(pt1);

        return min;
    }

    public final Capsule interpolate(Capsule a, Capsule b, float factor) {
        this.bottom.interpolate(a.bottom, b.bottom, factor);
        this.radius = Interpolator.interpolate(a.radius, b.radius, factor);
        this.height = Interpolator.interpolate(a.height, b.height, factor);
        return this;
    }

    /**
     * Writes start + end·factor per component, with no clamping.
     */
    public final Capsule addScale(Capsule start, Capsule end, float factor) {
        this.bottom.addScale(start.bottom, end.bottom, factor);
        this.radius = start.radius + end.radius * factor;
        this.height = start.height + end.height * factor;
        return this;
    }

    public Capsule subtract(Capsule a, Capsule b) {
        this.bottom.subtract(a.bottom, b.bottom);
        this.radius = a.radius - b.radius;
        this.height = a.height - b.height;
        return this;
    }

    /**
     * Returns true unless the whole capsule lies behind one of the six planes, so a partly visible
     * capsule counts as inside. Its reach along a plane normal is the radius plus half the
     * straight length times |n·Y|.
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

            // For r = 1 and h = 2, a plane facing along Y gives 2 (half the total height), and a
            // vertical plane gives 1.
            float maxDistance = this.radius + (this.height / 2) * planeCos;

            if (distance + maxDistance <= 0) {
                inside = false;
                break;
            }
        }

        MemoryAllocator.free(center);

        return inside;
    }

    /**
     * Starts as Inside and becomes Intersect on any straddled plane. A capsule fully behind any
     * plane yields Outside and ends the loop, replacing an earlier Intersect.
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

            float maxDistance = this.radius + (this.height / 2) * planeCos;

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

    public final IntersectTest intersectTest(Plane plane) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        Vec3 axis = Vec3.AXIS_Y;

        float distance = plane.distance(center);

        float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

        float maxDistance = this.radius + (this.height / 2) * planeCos;

        IntersectTest result;
        if (distance + maxDistance <= 0) {
            result = IntersectTest.Outside;
        } else if (distance - maxDistance < 0) {
            result = IntersectTest.Intersect;
        } else {
            result = IntersectTest.Inside;
        }

        MemoryAllocator.free(center);

        return result;
    }

    /**
     * With returnMax true this returns distance - reach, the signed distance of the capsule's
     * point lowest along the normal; with false it returns distance + reach, the highest.
     */
    public final float distanceToPlane(Plane plane, boolean returnMax) {
        Vec3 center = MemoryAllocator.allocVec3();
        this.getCenter(center);

        Vec3 axis = Vec3.AXIS_Y;

        float distance = plane.distance(center);

        float planeCos = MathFunc.abs(plane.getNormal().dot(axis));

        float maxDistance = this.radius + (this.height / 2) * planeCos;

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
        result.y += this.getTotalHeight();
        return result;
    }

    public final Vec3 getCenter(Vec3 result) {
        result.set(this.bottom);
        result.y += this.getTotalHeight() / 2;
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

    public final float getTotalHeight() {
        return this.height + 2 * this.radius;
    }

    //endregion
}
