/*
 * Groups a left and a right LightModel, two dirty flags, and preallocated scratch matrix, vectors
 * and float arrays, all exposed as public fields for callers to reuse.
 */
package app.render;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.LightModel;

public final class LightingState {
    public final LightModel leftLight = new LightModel();
    public final LightModel rightLight = new LightModel();
    public final Mat4x4 tempMatrix = new Mat4x4();
    public boolean dirty;
    public Boolean dirtyFlag;

    public final Vec3 tempVector = new Vec3();
    public final float[] tempFloats = new float[4];
    public final Vec3 tempVector2 = new Vec3();
    public final float[] tempFloats2 = new float[3];
}
