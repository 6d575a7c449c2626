/*
 * Linear ramp field: returns the signed distance of a point, measured along the unit direction
 * from point1 towards point2. For example, with point1 (0,0,0) and point2 (0,0,2) the direction is
 * (0,0,1), so z=2 gives 2 and z=-1 gives -1.
 */
package com.ixledex.procedural.function;

import com.ixledex.math.Vec3;
import com.ixledex.procedural.IFunction;

public final class Gradient implements IFunction {
    public final Vec3 point1;
    public final Vec3 point2;

    private final transient Vec3 direction;

    public Gradient(Vec3 point1, Vec3 point2) {
        this.point1 = point1;
        this.point2 = point2;

        // The direction is computed once here, so mutating point1 or point2 afterwards does not
        // change the ramp.
        direction = new Vec3();
        direction.subtract(point2, point1);
        direction.normalize();
    }

    @Override
    public final float get(float x, float y, float z, int layer) {
        // Zero at point1, increasing along the direction towards point2.
        return (x-point1.x)*direction.x + (y-point1.y)*direction.y + (z-point1.z)*direction.z;
    }
}
