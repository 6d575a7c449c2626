/*
 * Computes a triangle's tangent and optional bitangent from vertex positions and per-vertex 2D
 * coordinates, and offsets normals using tangents. The instance reuses its own scratch vectors on
 * every call, so one instance cannot serve overlapping calls.
 */
package app.render;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

public final class TangentBasis {
    public final Vec3 edgeA = new Vec3();
    public final Vec3 edgeB = new Vec3();
    public final Vec3 edgeC = new Vec3();
    private final Vec3 tempEdge = new Vec3();
    private final Vec2 uvA = new Vec2();
    private final Vec2 uvB = new Vec2();
    private final Vec2 uvC = new Vec2();
    private final Vec2 tempUv = new Vec2();

    public final void computeTriangleTangent(Vec3Array vertices, Vec2Array normals,
                                             int[] triangle, Vec3 tangentOut, Vec3 bitangentOut) {
        int aIndex = triangle[0];
        int bIndex = triangle[1];
        int cIndex = triangle[2];

        // Edges run from vertex a. After the call, edgeA holds b-a, edgeC holds c-a and edgeB
        // holds a's position.
        Vec3 e0 = vertices.get(bIndex, this.edgeA);
        e0.subtract(vertices.get(aIndex, this.edgeB));
        Vec3 e1 = vertices.get(cIndex, this.edgeC);
        e1.subtract(vertices.get(aIndex, this.tempEdge));

        // The 2D values are read from the array named normals and turned into the same
        // differences, b-a and c-a.
        Vec2 du = normals.get(bIndex, this.uvA);
        du.subtract(normals.get(aIndex, this.uvB));
        Vec2 dv = normals.get(cIndex, this.uvC);
        dv.subtract(normals.get(aIndex, this.tempUv));

        // a degenerate texture mapping falls back to a scale of 1
        final float det = du.x * dv.y - du.y * dv.x;
        float f = det == 0.0F ? 1.0F : 1.0F / det;

        // Solves tangent = f(e0·dv.y − e1·du.y) and bitangent = f(e1·du.x − e0·dv.x). For example,
        // du=(1,0) and dv=(0,1) give det 1, tangent e0 and bitangent e1.
        tangentOut.multiply(e0, dv.y);
        tangentOut.addScale(tangentOut, e1, -du.y);
        tangentOut.multiply(f);

        // Passing null skips the bitangent.
        if (bitangentOut != null) {
            bitangentOut.multiply(e1, du.x);
            bitangentOut.addScale(bitangentOut, e0, -dv.x);
            bitangentOut.multiply(f);
        }
    }

    public static void orthogonalizeNormals(int count, Vec3Array tangents, Vec3Array normals) {
        Vec3 normal = new Vec3();
        Vec3 tangent = new Vec3();
        for (int i = 0; i < count; i++) {
            tangents.get(i, tangent);
            normals.get(i, normal);

            // Entries with a zero-length tangent or normal are left unchanged.
            if (tangent.magnitudeSqr() == 0f) {
                continue;
            }
            if (normal.magnitudeSqr() == 0f) {
                continue;
            }
            
            // Subtracts the tangent scaled by dot(tangent, normal) from the normal and
            // renormalizes it. Tangents are only read. For example, tangent (1,0,0) and normal
            // (1,1,0) give dot 1, leaving normal (0,1,0).
            final float dot = tangent.dot(normal);
            tangent.multiply(dot);
            normal.subtract(tangent);
            normal.normalize();
            normals.set(i, normal);
        }
    }
}
