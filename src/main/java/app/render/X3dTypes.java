/*
 * Holds the enums and mutable records that X3dParser fills. Tag and Attribute constants must be
 * spelled exactly like the X3D element and attribute names, because lookup goes through valueOf.
 * ShapeData and GroupNode collect the parsed values until buildMesh turns them into meshes.
 */
package app.render;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public final class X3dTypes {
    enum Tag {
        X3D, Scene, Group, Transform, OrientationInterpolator, TimeSensor, PositionInterpolator,
        Shape, Appearance, ImageTexture, Material, IndexedFaceSet, Coordinate, TextureCoordinate;

        static Tag fromTag(String name) {
            try {
                // valueOf is case-sensitive, and any failure is caught and turned into null.
                return Tag.valueOf(name);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    enum Attribute {
        DEF, USE, center, translation, rotation, scale, scaleOrientation, key, keyValue,
        coordIndex, texCoordIndex, normalPerVertex, point, url, repeatS, repeatT,
        ambientIntensity, diffuseColor, emissiveColor, shininess, specularColor, transparency,
        cycleInterval, loop
    }

    final static class ShapeData {
        MaterialStandard material; // may be null
        /**
         * Defaults to true, so a shape without the attribute gets per-vertex or smooth lighting.
         */
        boolean normalPerVertex = true;
        /**
         * Null means not given; once set, the array holds triangulated indices, three per
         * triangle.
         */
        int[] coordIndex = null;
        int[] texCoordIndex = null;
        float[] points = null;
        float[] texCoords = null;

        ShapeData() {
        }

        /**
         * Creating the material lazily keeps null meaning that no material was declared, which
         * buildMesh checks.
         */
        final void ensureMaterial() {
            if (this.material == null)
                this.material = new MaterialStandard();
        }
    }

    public final static class GroupNode {
        String name;
        Transform transform;
        final Array<Interpolator> interpolators = new Array<>();
        final Array<Sensor> sensors = new Array<>();
        public final Array<ShapeData> shapes = new Array<>();
        final Array<GroupNode> children = new Array<>();

        public GroupNode() {
        }

        /**
         * Stays null unless an attribute sets it, so buildMesh applies only transforms that were
         * actually given.
         */
        final void ensureTransform() {
            if (this.transform == null)
                this.transform = new Transform();
        }
    }

    final static class Interpolator {

    }

    final static class Sensor {

    }
}
