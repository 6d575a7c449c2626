/*
 * Holds per-vertex attribute arrays plus optional skinning, morph-key and morph-target data, and
 * converts them to and from a versioned binary stream. read parses the layout that write emits: a
 * version byte, then for each attribute an element count and its raw components, then the skin,
 * morph and morph-target blocks, each behind a boolean flag. When morph data is set, the attribute
 * queries and the vertex count look at the first morph frame instead of this object's own arrays.
 * interpolate, multiply and subtract change this object in place, while clone and trim build new
 * instances.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.renderer.HwData;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

import java.io.IOException;
import java.util.Arrays;

public final class VertexData implements IData<VertexData>
{
    // Vertex attributes together with skinning and morphing data.
    
    // Vertex data.
    public  Vec3Array    positions;   // Positions.
    public  Vec2Array    texCoords;   // Texture coordinates.
    public  Vec2Array    texCoords2;  // Second texture coordinates.
    /**
     * Colors are stored as bytes, with numComponents bytes per vertex; that width is written to
     * and read from the stream next to the data.
     */
    public  VecByteArray colors;      // Vertex colors.
    public  Vec3Array    normals;     // Vertex normals.
    public  Vec3Array    tangents;    // Vertex tangents.
    
    // Other data
    public  SkinData    skin;         // Skinning data.
    public  MorphData   morph;        // Morph key data.
    public  MorphTargets morphTargets; // Morph target.
    /**
     * Copied by set, clone and trim, but neither read nor write handles it.
     */
    public  boolean     physic;       // Physics flag.
    public  boolean     customAnimated; // Vertices animated by the application.
    /**
     * Not copied by set, clone or trim.
     */
    public  HwData    rendererData; // Renderer-side data.
    
    /**
     * The version byte decides which blocks are present: texCoords2 and colors exist only from
     * version 2, and the morph-target flag only from version 1. For a version 1 file, the int read
     * after the texcoord data is therefore the normal count. Every count is in vertices and is
     * multiplied by the component count to get the array size. The strings table is passed on to
     * the morph readers.
     */
    static final VertexData read(final ByteInputStream in, final String[] strings) 
        throws IOException
    {
        final int fileVersion = in.readByte();
        final VertexData v = new VertexData();
        
        int bytes, length;

        // Vertex positions.
        if ((length = in.readInt()) > 0)
        {
            // A count of 100 positions gives a 300-float buffer; arraySize rejects negative or
            // overflowing sizes before the allocation.
            final float[] raw = new float[arraySize(length, 3)];
            in.readFloats(raw, 0, raw.length);
            v.positions = new Vec3Array(raw);
        }

        // Vertex texture coordinates.
        if ((length = in.readInt()) > 0)
        {
            final float[] raw = new float[arraySize(length, 2)];
            in.readFloats(raw, 0, raw.length);
            v.texCoords = new Vec2Array(raw);
        }

        // Vertex texture coordinates 2.
        // Vertex colors.
        if (fileVersion >= 2)
        {
            if ((length = in.readInt()) > 0)
            {
                final float[] raw = new float[arraySize(length, 2)];
                in.readFloats(raw, 0, raw.length);
                v.texCoords2 = new Vec2Array(raw);
            }
            if ((length = in.readInt()) > 0)
            {
                // The color width is only present when the count is positive, because write emits
                // numComponents only in that case.
                bytes = in.readInt();
                final byte[] raw = new byte[arraySize(length, bytes)];
                in.readBytes(raw, 0, raw.length);
                v.colors = new VecByteArray(bytes, raw);
            }
        }

        // Vertex normals.
        if ((length = in.readInt()) > 0)
        {
            final float[] raw = new float[arraySize(length, 3)];
            in.readFloats(raw, 0, raw.length);
            v.normals = new Vec3Array(raw);
        }

        // Vertex tangents.
        if ((length = in.readInt()) > 0)
        {
            final float[] raw = new float[arraySize(length, 3)];
            in.readFloats(raw, 0, raw.length);
            v.tangents = new Vec3Array(raw);
        }

        // Skinning data
        if (Model.readBoolean(in))
        {
            v.skin = SkinData.read(in);
        }

        // Vertex morphing.
        if (Model.readBoolean(in))
        {
            v.morph = MorphData.read(in, strings);
        }

        // Morph targets.
        if (fileVersion > 0 && Model.readBoolean(in))
        {
            v.morphTargets = MorphTargets.read(in, strings);
        }
        return v;
    }

    /**
     * Throws IOException for negative inputs or a product above Integer.MAX_VALUE. For example,
     * length 800,000,000 with 3 components exceeds 715,827,882 (MAX_VALUE / 3) and is rejected. A
     * components value of 0 skips the division and yields 0.
     */
    private static int arraySize(final int length, final int components)
        throws IOException
    {
        if (length < 0 || components < 0
            || (components > 0 && length > Integer.MAX_VALUE / components))
            throw new IOException("Invalid vertex data size");
        return length * components;
    }

    /**
     * Always writes version 2, so the texCoords2 and colors counts are always emitted. A count of
     * 0 stands for a null array, which read leaves as null.
     */
    final void write(final ByteOutputStream out, final Array<String> strings)
        throws IOException
    {
        // File version.
        out.writeByte((byte) 2);

        // Write positions.
        int c;
        out.writeInt(c = positions == null ? 0 : positions.length);
        // Writes exactly count × 3 floats from the raw buffer, matching the size that read
        // allocates.
        if (c > 0) out.writeFloats(positions.raw(), 0, c * 3);

        // Write texcoords.
        out.writeInt(c = texCoords == null ? 0 : texCoords.length);
        // c << 1 equals c * 2, the two components of each texture coordinate.
        if (c > 0) out.writeFloats(texCoords.raw(), 0, c << 1);
        
        // Write texcoords2.
        out.writeInt(c = texCoords2 == null ? 0 : texCoords2.length);
        if (c > 0) out.writeFloats(texCoords2.raw(), 0, c << 1);

        // Write colors.
        out.writeInt(c = colors == null ? 0 : colors.length);
        if (c > 0)
        {
            out.writeInt(colors.numComponents);
            out.writeBytes(colors.raw(), 0, c * colors.numComponents);
        }
            
        // Write normals.
        out.writeInt(c = normals == null ? 0 : normals.length);
        if (c > 0) out.writeFloats(normals.raw(), 0, c * 3);

        // Write tangents.
        out.writeInt(c = tangents == null ? 0 : tangents.length);
        if (c > 0) out.writeFloats(tangents.raw(), 0, c * 3);

        // Write skinning data.
        boolean b;
        // The flags and blocks must stay in the order skin, morph, morph targets, the same order
        // read consumes them.
        Model.writeBoolean(out, b = skin != null);
        if (b) skin.write(out);

        // Write morphing.
        Model.writeBoolean(out, b = this.morph != null);
        if (b) morph.write(out, strings);

        // Write morph targets.
        Model.writeBoolean(out, b = morphTargets != null);
        if (b) morphTargets.write(out, strings);
    }

    /**
     * Copies references only, so this object and v share every array and sub-object afterwards.
     * rendererData is left untouched.
     */
    @Override
    public final VertexData set(final VertexData v)
    {
        positions    = v.positions;
        texCoords    = v.texCoords;
        texCoords2   = v.texCoords2;
        colors       = v.colors;
        normals      = v.normals;
        tangents     = v.tangents;
        morph        = v.morph;
        morphTargets = v.morphTargets;
        skin         = v.skin;
        physic       = v.physic;
        customAnimated = v.customAnimated;
        return this;
    }

    /**
     * Copies each attribute independently. Colors are rebuilt from the first length ×
     * numComponents bytes of the raw buffer, because VecByteArray is not cloned directly.
     */
    @Override
    public final VertexData clone()
    {
        final VertexData v = new VertexData();
        v.positions    = positions    == null ? null : positions.clone();
        v.texCoords    = texCoords    == null ? null : texCoords.clone();
        v.normals      = normals      == null ? null : normals.clone();
        v.texCoords2   = texCoords2   == null ? null : texCoords2.clone();
        v.colors       = colors       == null ? null : new VecByteArray(colors.numComponents,
            Arrays.copyOf(colors.raw(), colors.length * colors.numComponents));
        v.tangents     = tangents     == null ? null : tangents.clone();
        v.morph        = morph        == null ? null : morph.clone();
        v.morphTargets = morphTargets == null ? null : morphTargets.clone();
        v.skin         = skin         == null ? null : skin.clone();
        v.physic       = physic;
        v.customAnimated = customAnimated;
        return v;
    }

    /**
     * trim holds one flag per source vertex, and count must equal the number of true flags, since
     * each filter builds arrays of count elements. Skin and both morph structures are trimmed with
     * the same mask so that their per-vertex indices stay aligned with the filtered attributes.
     */
    public final VertexData trim(final boolean[] trim, final int count)
    {
        // Keep only the vertices flagged in trim; count is the number kept.
        final VertexData vertices = new VertexData();

        if (positions != null)
            vertices.positions = positions.filter(trim, count);

        if (normals != null)
            vertices.normals = normals.filter(trim, count);

        if (texCoords != null)
            vertices.texCoords = texCoords.filter(trim, count);

        if (texCoords2 != null)
            vertices.texCoords2 = texCoords2.filter(trim, count);

        if (colors != null)
            vertices.colors = colors.filter(trim, count);

        // filter tangents array
        if (tangents != null)
            vertices.tangents = tangents.filter(trim, count);

        // filter skinVertices array
        if (skin != null)
            vertices.skin = skin.trim(trim, count);

        if (morph != null)
            vertices.morph = morph.trim(trim, count);
           
        if (morphTargets != null)
            vertices.morphTargets = morphTargets.trim(trim, count);
            
        vertices.physic = physic;
        vertices.customAnimated = customAnimated;
        return vertices;
    }

    /**
     * getBasePose returns morph frame 0, which may itself be morphed, so the loop follows frames
     * until it reaches one without morph data and checks that frame's array. The other has*
     * methods below follow the same path.
     */
    public final boolean hasTexCoords()
    {
        VertexData basePose = this;
        while (basePose.hasMorphing())
            basePose = basePose.getBasePose();
        return basePose.texCoords != null;
    }

    public final boolean hasTexCoords2()
    {
        VertexData basePose = this;
        while (basePose.hasMorphing())
            basePose = basePose.getBasePose();
        return basePose.texCoords2 != null;
    }

    public final boolean hasColors()
    {
        VertexData basePose = this;
        while (basePose.hasMorphing())
            basePose = basePose.getBasePose();
        return basePose.colors != null;
    }

    public final boolean hasNormals()
    {
        VertexData basePose = this;
        while (basePose.hasMorphing())
            basePose = basePose.getBasePose();
        return basePose.normals != null;
    }

    public final boolean hasTangents()
    {
        VertexData basePose = this;
        while (basePose.hasMorphing())
            basePose = basePose.getBasePose();
        return basePose.tangents != null;
    }

    public final boolean hasMorphing()
    {
        return morph != null;
    }

    /**
     * A MorphTargets object with zero targets counts as having none.
     */
    public final boolean hasMorphTargets()
    {
        return morphTargets != null && morphTargets.getNumTargets() > 0;
    }

    public final boolean hasSkinning()
    {
        return skin != null;
    }

    /**
     * Static means that nothing can change the vertices after loading: no application animation,
     * skin, morph keys or non-empty morph targets.
     */
    public final boolean isStatic()
    {
        return !customAnimated && !hasSkinning() && !hasMorphing() && !hasMorphTargets();
    }

    /**
     * Unlike the has* queries, this looks only one level into the morph frames. The chosen object
     * must have non-null positions.
     */
    public final int getNumVertices()
    {
        return hasMorphing() ? getBasePose().positions.length : positions.length;
    }
    
    /**
     * With morph keys, the key track fills the range for the node. Otherwise both ends of the
     * range are set to this object with factor 0, so the vertex data stays constant.
     */
    final boolean fillKeyRange(final KeyRange<VertexData> frame, final AnimNode node)
    {
        return hasMorphing() ? morph.keys.getKeyRange(frame, node) : frame.set(0, this, 0, this, 0.0f);
    }

    // Vertex data of the first morph frame.
    private final VertexData getBasePose()
    {
        return morph.getFrameVertexData(0);
    }

    /**
     * At alpha 1, this takes a clone of to. Otherwise it takes a clone of from and blends each
     * present array toward to in place. Cloning keeps the later in-place blend from changing the
     * arrays of from or to. When this is from, no clone is made, so from itself is changed. For
     * example, with alpha 0.5 and from != to, every attribute present in from is blended with to's
     * matching array.
     */
    @Override
    public final VertexData interpolate(final VertexData from, final VertexData to, final float alpha)
    {
        if (alpha == 1.0f)
        {
            // Take the to pose.
            if (this != to)
                set(to.clone());
        }
        else
        {
            // Start using from.
            if (this != from)
                set(from.clone());

            // return this vertex if the interpolation factor is zero or 
            // if the elements are equal.
            if (alpha == 0.0f || from == to)
                return this;

            if (positions != null)
            {
                // Every attribute present in from must exist in to with the same vertex count,
                // otherwise an IllegalArgumentException is thrown. Attributes missing from from
                // are skipped even if to has them.
                if (to.positions == null || positions.length != to.positions.length)
                    throw new IllegalArgumentException();
                
                positions.interpolate(positions, to.positions, alpha, false);
            }
            
            if (texCoords != null)
            {
                if (to.texCoords == null || texCoords.length != to.texCoords.length)
                    throw new IllegalArgumentException();
                    
                texCoords.interpolate(texCoords, to.texCoords, alpha);
            }
            
            if (normals != null)
            {
                if (to.normals == null || normals.length != to.normals.length)
                    throw new IllegalArgumentException();

                normals.interpolate(normals, to.normals, alpha, true);
            }
                
            if (texCoords2 != null)
            {
                if (to.texCoords2 == null || texCoords2.length != to.texCoords2.length)
                    throw new IllegalArgumentException();

                texCoords2.interpolate(texCoords2, to.texCoords2, alpha);
            }
            
            if (tangents != null)
            {
                if (to.tangents == null || tangents.length != to.tangents.length)
                    throw new IllegalArgumentException();
                
                tangents.interpolate(tangents, to.tangents, alpha, true);
            }
        }
        return this;
    }

    /**
     * Positions use the matrix directly. Normals use its inverse transpose, so non-uniform scaling
     * keeps them perpendicular to the surface. Returns true if any array, or the morph data, was
     * transformed.
     */
    public final boolean multiply(final Mat4x4 matrix)
    {
        boolean transformed = false;
        
        // Transform vertices.
        if (positions != null)
        {
            positions.multiply(matrix, false);
            transformed = true;
        }

        // Transform normal vectors.
        if (normals != null)
        {
            final Transform t = new Transform();
            t.setMatrix(matrix);
            // The check is done on the original matrix before normalMat is built. When Transform
            // reports an inverted axis, such as a mirroring scale, the normals are negated after
            // the transform.
            final boolean negative = t.isInverseAxis();
            final Mat4x4 normalMat = new Mat4x4();
            normalMat.inverseTranspose(matrix);
            normals.multiply(normalMat, true);
                
            // Flip normals when the matrix inverts an axis.
            if (negative)
                normals.multiply(Vec3.MINUS_ONE);
            transformed = true;

            // Transform tangents.
            if (tangents != null)
            {
                // Use same matrix for tangents.
                tangents.multiply(normalMat, true);
                transformed = true;
            }
        }
        else
        {
            // Without normals, tangents are dropped as well, since they are only transformed
            // together with normals.
            normals = null;
            tangents = null;
        }

        // Morphing
        if (morph != null)
            transformed |= morph.multiply(matrix);
        
        // Multiply morph targets
        if (morphTargets != null)
            transformed |= morphTargets.multiply(matrix);
        return transformed;
    }

    /**
     * Subtracts base in place, per attribute, only where both sides have an array, leaving the
     * differences from base. Colors are not changed.
     */
    public final void subtract(final VertexData base)
    {
        // Subtract positions.
        if (positions != null && base.positions != null)
            positions.subtract(base.positions);
        // Subtract normals.
        if (normals != null && base.normals != null)
            normals.subtract(base.normals);
        // Subtract texture coordinates.
        if (texCoords != null && base.texCoords != null)
            texCoords.subtract(base.texCoords);
        // Subtract second texture coordinates.
        if (texCoords2 != null && base.texCoords2 != null)
            texCoords2.subtract(base.texCoords2);
        // Subtract tangents.
        if (tangents != null && base.tangents != null)
            tangents.subtract(base.tangents);
    }

    /**
     * Returns this object's live array, not the one from frame 0, even when morph data is set.
     * Changing the result changes this object.
     */
    public final Vec3Array getBindPosePos()
    {
        return positions;
    }

    public final Vec3Array getBindPoseNrm()
    {
        return normals;
    }

    public final Vec3Array getBindPoseTan()
    {
        return tangents;
    }
}
