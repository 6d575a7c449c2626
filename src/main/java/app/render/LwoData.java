/*
 * Plain data holders filled while parsing a binary model. They cover named point, UV, weight and
 * float maps, polygons with surface indices, and surface materials with texture layers. They also
 * hold point tags and weights, nested layers that own those, and bone entries built into joints.
 * Most enums name ids and end in UNKNOWN. IntPair gives value equality and hashing so that
 * VertexMap can key values by a pair of integers.
 */
package app.render;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Objects;

final class LwoData
{

    static final class NamedValue<T>
    {
        String name;
        T value;
    }


    /**
     * The values are keyed by an IntPair. Equal pairs hash alike, so a lookup with a new IntPair
     * holding the same two numbers finds the entry.
     */
    static final class VertexMap<T>
    {
        String name;
        HashMap<IntPair, T> values;
    }


    static final class MapCollection
    {
        /**
         * Searches uvMaps by name with Objects.equals, so a null name matches a map whose name is
         * null. Returns the first match, or null.
         */
        NamedValue<Vec3Array> points; final NamedValue<Vec2Array> findUvMap(final String name) {
            for (final NamedValue<Vec2Array> uvmap : uvMaps) {
                if (Objects.equals(uvmap.name, name)) {
                    return uvmap;
                }
            }
            return null;
        }
        NamedValue<VecByteArray> weights;
        final Array<NamedValue<Vec2Array>> uvMaps = new Array<>();
        final Array<NamedValue<Float[]>> floatMaps = new Array<>();
    }


    static final class Polygon
    {
        int flags;
        int[] vertices;
        int surfaceIndex;
    }


    static final class SurfaceMaterial
    {
        String name;
        MaterialStandard material;
        float transparency = 0.00F;
        Array<TextureProjection> layers = new Array<>();
    }


    static final class TextureProjection
    {
        Map texture;
        int channel;
        /**
         * order defaults to 5 and projectionType to 0, so a projection that was never set reports
         * the Y axis from getAxis.
         */
        int order = 5;
        int projectionType = 0;
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        /**
         * Maps projectionType to an axis: 0 gives the Y axis, 1 and 2 the X axis, and any other
         * value null, which callers must handle.
         */
        final Vec3 getAxis() {
            switch (projectionType)
            {
                case 0: return Vec3.AXIS_Y;
                case 1: return Vec3.AXIS_X;
                case 2: return Vec3.AXIS_X;
            }
            return null;
        }
    }


    static final class VertexMapData
    {
        VertexMap<Color4> colorMap;
        final Array<VertexMap<Vec2>> uvMaps = new Array<>();
    }


    static final class IndexWeight
    {
        int pointIndex;
        int weightValue;
    }


    static final class Tag
    {
        int index;
        String tagName;
    }


    static final class PointWeights
    {
        VmadType type;
        Array<IndexWeight> entries;
    }


    static final class PointTag
    {
        Array<LwoData.Polygon> polygons = null;
        LwoData.PolygonTagType type = null;
        Array<LwoData.PointWeights> weights = new Array<>();
    }


    /**
     * index and refIndex default to -1, and vertexMaps and maps stay null until set. The lists
     * start empty; children lets layers nest.
     */
    static final class Layer
    {
        String name;
        int index = -1;
        int refIndex = -1;
        int blockSize;
        VertexMapData vertexMaps = null;
        MapCollection maps = null;
        Array<PointTag> blocks = new Array<>();
        Array<Tag> tags = new Array<>();
        Array<SurfaceMaterial> materials = new Array<>();
        Array<Layer> children = new Array<>();
    }


    static final class BoneNode {
        final Joint joint; BoneNode parent;
        /**
         * Creates a joint named name with a single key at time 0 whose transform is positioned at
         * pivot. parent stays null until it is assigned.
         */
        public BoneNode(final String name, final Vec3 pivot)
        {
            final Transform startPoint = new Transform();
            startPoint.setPosition(pivot);
            joint = new Joint(name);
            joint.keys.insert(0.0F, startPoint);
        }
    }


    /**
     * skinIndex and parentIndex use -2 to mean not yet assigned, which leaves -1 free as a real
     * value. Their getters throw IllegalStateException while that marker remains, so read them
     * only after assignment.
     */
    static final class BoneEntry
    {
        BoneNode rootBone;
        NamedValue<Float[]> weights;
        int skinIndex = -2;
        String name; BoneNode bone; int parentIndex = -2;
        int index;
        LwoAnimation.Bone animation;
        public final int getParentIndex() { if (parentIndex == -2) throw new IllegalStateException(); return parentIndex; }
        public final int getSkinIndex() { if (skinIndex == -2) throw new IllegalStateException(); return skinIndex; }
    }


    static final class PointData
    {
        float[] coords;
    }


    static final class PolygonData
    {
        int[] pointIndices;
        Array<PointData> points;
    }


    /**
     * The pair can be changed through set, so a pair already used as a HashMap key must not be
     * changed. Otherwise it stays under its old hash and can no longer be found.
     */
    static final class IntPair
    {
        private int first;
        private int second;
        final IntPair set(final int first, final int second) { this.first = first; this.second = second; return this; }
        IntPair(final int first, final int second) { set(first, second); }
        /**
         * Uses the usual 31-multiplier combination. For (1, 2) it gives 31 * (31 + 1) + 2 = 994.
         * Order matters: (2, 1) gives 31 * 33 + 1 = 1024.
         */
        @Override public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + first;
            result = prime * result + second;
            return result;
        }
        @Override public final boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so only IntPair instances with equal fields are equal, in
            // line with the field-wise hash.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IntPair other = (IntPair) obj;
            if (first != other.first) {
                return false;
            }
            if (second != other.second) {
                return false;
            }
            return true;
        }
    }


    enum ChunkType
    {
        LAYR,
        PNTS,
        POLS,
        VMAP,
        VMAD,
        PTAG,
        TAGS,
        ENVL,
        CLIP,
        SURF,
        UNKNOWN,
    }


    enum VmadType
    {
        SURF,
        BNWT,
        BONE,
        BNUP,
        SMGP,
        UNKNOWN,
    }


    enum PolygonTagType
    {
        FACE,
        PTCH,
        BONE,
        UNKNOWN,
    }


    enum SurfaceAttribute
    {
        COLR,
        DIFF,
        SPEC,
        TRAN,
        SMAN,
        RIMG,
        TIMG,
        ALPH,
        BLOK,
        UNKNOWN,
    }


    enum SurfaceChannel
    {
        COLR,
        DIFF,
        SPEC,
        GLOS,
        REFL,
        TRAN,
        RIND,
        BUMP,
        LUMI,
        UNKNOWN,
    }


    enum ImageMapParam
    {
        IMAG,
        PROJ,
        AXIS,
        WRPW,
        WRPH,
        UNKNOWN,
    }

    enum CurveBehavior
    {
        PRE,
        POST,
        KEY,
        SPAN,
        NAME,
        UNKNOWN,
    }


    enum KeyInterpolation
    {
        STEP,
        LINE,
        TCB,
        HERM,
        BEZI,
        BEZ2,
        UNKNOWN,
    }


    enum VertexMapType
    {
        WGHT,
        TXUV,
        RGB,
        RGBA,
        UNKNOWN,
    }


    enum UnknownKind
    {
        UNKNOWN,
    }


    enum TextureMapKind
    {
        TMAP,
        UNKNOWN,
    }

    enum TextureType
    {
        IMAP,
        PROC,
        UNKNOWN,
    }

    enum TextureChannel
    {
        CHAN,
        ENAB,
        OPAC,
        UNKNOWN,
    }

    /** Sub-chunk ids of a texture block's TMAP (LWO2). */
    enum TextureParam
    {
        CNTR,
        SIZE,
        ROTA,
        OREF,
        FALL,
        CSYS,
        UNKNOWN,
    }

    enum ImageType
    {
        STIL,
        UNKNOWN,
    }

    public enum FileFormat {
        FORM,
    }


    public enum FileVersion
    {
        LWO2,
    }
}
