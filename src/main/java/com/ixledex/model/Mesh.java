/*
 * Builds a tree of meshes, each holding geometries and child meshes, and keeps per-node transform,
 * visibility, culling and bounding-volume state in step with animation. read and write walk the
 * tree recursively in the same field order, so a written mesh reads back with the same structure.
 * Setters only raise dirty bits in flags; updateState, called with the owning Model, consumes
 * those bits, rebuilds the local transform from key frames and an optional joint matrix, refreshes
 * morph-target weights and clears cached volumes, then recurses into children. duplicate can share
 * or copy geometry, and copies register in a weak map on the first mesh so useTangents can push
 * re-split geometry to them.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import app.render.ModelVolumes;
import app.render.TangentBasis;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Ordering and toString both use only name, so sorting or printing depends on name being set.
 */
public final class Mesh implements ITransformable, IDestroyable, ITree<Mesh>, ICullableNode, Cloneable, Comparable<Mesh> {

    /**
     * Read from and written to the shared string cache; compareTo throws a NullPointerException if
     * this or the other mesh has a null name.
     */
    public String name;
    /** The transformation applied to this mesh at each key frame. */
    private KeyFrame<Transform> transforms;
    /** List of GeometryData's in this Mesh. */
    Array<GeometryData> geometries = new Array<>(0);
    /** This mesh's children, if any. */
    private Array<Mesh> childs = new Array<>(0);
    /** State bits: 0x20 visible, 0x40 culled, 0x80 draw bounding volume; 0x100 to 0x800 are dirty bits. */
    private int flags = 0x20;
    /**
     * Joint name looked up through model.skeleton.jointNameToID during updateState; when it is
     * non-null and the model has a skeleton and skin matrices, that joint's skin matrix is folded
     * into the local transform.
     */
    private String linkToJoint;

    /**
     * Lazily created in updateState while key frames exist and dropped when they are removed; a
     * null value means the local transform is the joint transform alone.
     */
    private KeyRange<Transform> keyRange;
    /** Cached matrix of the local transform. */
    private final Mat4x4 cachedMatrix = new Mat4x4();
    /** Cached local transform, computed from the key frames and the joint transform. */
    private final Transform localTransform = new Transform();
    /** True if the transform of this object is identity and as such doesn't need to be applied. */
    private boolean identity = true, matrixValid = false;
    /** If the node is linked to the joint, this is the current joint transform value. */
    private Mat4x4 jointMatrix;
    /**
     * Identity unless the mesh is linked to a joint, in which case it mirrors jointMatrix; it is
     * combined with the key-frame value when the local transform is rebuilt.
     */
    private final Transform jointTransform = new Transform();
    /**
     * Compared with model.rendererData.lastAnimUpdate so the joint matrix is re-read only when
     * that value differs from the one stored here; -1 is the reset value.
     */
    private long lastAnimUpdate;
    /** Cached volumes used for culling this mesh. */
    private final IndexedCache<IVolume> volumeCache = new IndexedCache<>(32);

    /**
     * Only filled on the mesh that duplicate treats as the main one; keys are weak so unreferenced
     * copies can be collected, and values are always null. Every access is synchronized on the
     * mesh that owns the map.
     */
    private volatile WeakHashMap<Mesh,Object> clones;
    /**
     * Set only by duplicate when geometry was copied, and always points to the first mesh of a
     * duplication chain, never to an intermediate copy.
     */
    private Mesh original;
    /**
     * Remembered from duplicate so useTangents can re-copy geometry into this clone with the same
     * tangent option.
     */
    private boolean keepTangents;

    /**
     * Starting with the transform and hierarchy dirty bits set makes the first updateState compute
     * the transform and empty the volume cache; the loops in invalidateAll find no geometries or
     * children yet.
     */
    public Mesh () {
        invalidateAll();
    }

    /**
     * ---- Force the model data to be updated.
     */
    final void invalidateAll () {
        // Passing false leaves any cached key range intact and only raises the transform dirty bit
        // 0x100.
        markTransformDirty(false);
        onHierarchyChanged();

        // Resetting to -1 makes the next joint check in updateState compare unequal to the
        // renderer's value unless that value is also -1.
        lastAnimUpdate = -1;

        // Each geometry and then each child is invalidated, so the whole subtree is forced to
        // refresh.
        for (int i = 0; i < geometries.size(); i++)
            geometries.get(i).invalidate();

        for (int i = 0; i < childs.size(); i++)
            childs.get(i).invalidateAll();
    }

    @Override
    public String toString () {
        // May return null when the mesh was built without a name.
        return name;
    }

    @Override
    public int compareTo (Mesh o) {
        // Delegates to String.compareTo, so meshes sort lexicographically by name.
        return name.compareTo(o.name);
    }

    // =========================================
    // READING
    // =========================================

    /**
     * ---- Reads a mesh and its children.
     */
    static Mesh read (ByteInputStream in, String[] stringCache) throws IOException {
        // The format byte only selects how names are decoded: write always stores 1, so any value
        // above zero passes true to Model.readString.
        int format = in.readByte();
        // The new mesh starts with its dirty bits raised, but the flags read further down replace
        // them.
        Mesh node = new Mesh();

        node.name = Model.readString(in, stringCache, format > 0);

        // The geometry count comes first and sizes the list, after which each slot is filled by
        // GeometryData.read in stream order.
        int geomSize = in.readInt();
        node.geometries.setSize(geomSize);

        for (int i = 0; i < geomSize; i++)
            node.geometries.set(i, GeometryData.read(in, stringCache));

        // Checks if an animation node is present
        if (in.readInt() > 0)
            node.transforms = KeyFrame.read(in);

        // Children are read after the key-frame block and before the flags, matching the order
        // write uses; each child is read recursively with the same string cache.
        int children = in.readInt();
        node.childs.setSize(children);
        for (int i = 0; i < children; i++) {
            node.childs.set(i, Mesh.read(in, stringCache));
        }

        // Stored flags overwrite everything, including whatever dirty bits were present when the
        // mesh was written.
        node.flags = in.readInt();

        // The link name appears only after a true boolean, mirroring hasLink in write.
        if (Model.readBoolean(in))
            node.linkToJoint = Model.readString(in, stringCache, format > 0);

        return node;
    }

    // =========================================
    // WRITING
    // =========================================

    /**
     * ---- Writes the mesh and its children.
     */
    final void write (ByteOutputStream out, Array<String> stringCache) throws IOException {
        // Format 1 tells read that names are stored as string-cache references.
        out.writeByte((byte) 1);
        // The name is written as its position in stringCache, so callers must have placed every
        // referenced string there beforehand.
        out.writeInt(stringCache.indexOf(name));

        int geomSize = geometries.size();
        out.writeInt(geomSize);

        for (int i = 0; i < geomSize; i++) {
            GeometryData geometry = geometries.get(i);
            // read hands each geometry to GeometryData.read, so these marker bytes and the fields
            // below make up the layout that method receives; their order must not change.
            out.writeByte((byte) 2);

            FaceData faceData = geometry.faceData;
            out.writeByte((byte) 0);

            Faces faces = faceData.faces;
            out.writeByte((byte) 0);
            // The face count is written before the full index array, which is written from offset
            // 0 through its length.
            out.writeInt(faces.count);
            out.writeInts(faces.indices, 0, faces.indices.length);

            faceData.vertices.write(out, stringCache);
            // The tangent orientation set by useTangents is saved with the face data.
            out.writeFloat(faceData.tangentOrientation);

            // Written as an index, a string or an asset key
            if (geometry.materialRef == null) {
                out.writeByte((byte) 0);
            } else {
                // Exact class comparison decides the tag: 0 for none, 1 for an Integer, 2 for a
                // String and 3 for an AssetKey stored by its name; any other type, including an
                // AssetKey subclass, throws IllegalArgumentException.
                Class<?> type = geometry.materialRef.getClass();
                if (type == Integer.class) {
                    out.writeByte((byte) 1);
                    out.writeInt((Integer) geometry.materialRef);
                } else if (type == String.class) {
                    out.writeByte((byte) 2);
                    out.writeInt(stringCache.indexOf((String) geometry.materialRef));
                } else {
                    if (type != AssetKey.class)
                        throw new IllegalArgumentException();

                    out.writeByte((byte) 3);
                    out.writeInt(stringCache.indexOf(((AssetKey) geometry.materialRef).name));
                }
            }

            // Geometry flags are written as they are, dirty bits included.
            out.writeInt(geometry.flags);

            // Each of the four optional data blocks is written as a presence boolean followed by
            // the data only when present.
            boolean hasCustomData = geometry.customData != null;
            Model.writeBoolean(out, hasCustomData);
            if (hasCustomData)
                Model.writeData(out, geometry.customData);

            boolean hasAuxData = geometry.auxData != null;
            Model.writeBoolean(out, hasAuxData);
            if (hasAuxData)
                Model.writeData(out, geometry.auxData);

            boolean hasMetaData = geometry.metaData != null;
            Model.writeBoolean(out, hasMetaData);
            if (hasMetaData)
                Model.writeData(out, geometry.metaData);

            boolean hasUserData = geometry.userData != null;
            Model.writeBoolean(out, hasUserData);
            if (hasUserData)
                Model.writeData(out, geometry.userData);
        }

        // A null or empty key-frame list writes 0, and read only loads key frames when this count
        // is above zero.
        int framesSize = transforms == null ? 0 : transforms.size();
        out.writeInt(framesSize);
        if (framesSize > 0)
            KeyFrame.write(out, transforms, Transform.class);

        // Children are written depth-first, each with its own complete record.
        int children = childs.size();
        out.writeInt(children);
        for (int i = 0; i < children; i++)
            childs.get(i).write(out, stringCache);

        // Flags come after the children, matching where read expects them.
        out.writeInt(flags);

        // The link name is optional and, like the other strings, written as a string-cache
        // position.
        boolean hasLink = linkToJoint != null;
        Model.writeBoolean(out, hasLink);
        if (hasLink)
            out.writeInt(stringCache.indexOf(linkToJoint));
    }

    // =========================================
    // DUPLICATION
    // =========================================

    public Mesh duplicate (boolean includeChildren, boolean duplicateGeometry, boolean keepTangents) {
        // A fresh mesh begins with dirty bits raised, so the copy recomputes its transform on its
        // next update.
        Mesh node = new Mesh();
        node.name = name;
        node.linkToJoint = linkToJoint;

        // At first the copy shares the geometry list, key frames and child list with this mesh;
        // the steps below replace the ones that must differ.
        node.geometries = this.geometries; // We also copy the reference
        node.transforms = this.transforms;
        node.childs = this.childs;
        node.flags = this.flags;

        // With duplicateGeometry the copy gets its own list of geometry copies and no cached key
        // range, so changes to its geometry leave this mesh untouched.
        if (duplicateGeometry) {
            node.keyRange = null;
            node.markTransformDirty(false);

            Array<GeometryData> geometries = node.geometries;
            node.geometries = new Array<>(geometries.size());

            // Each geometry is copied with the keepTangents option, which is stored on the copy
            // for later re-copies.
            for (GeometryData geometry : geometries)
                node.geometries.add(geometry.copy(keepTangents));
            node.keepTangents = keepTangents;
        }

        // A new child list is always built, so adding or removing children on the copy never
        // changes this mesh's list; when includeChildren is false, the child meshes themselves are
        // still shared.
        Array<Mesh> childs = node.childs;
        node.childs = new Array<>(childs.size());

        for (Mesh child : childs)
            node.addChild(includeChildren ? child.duplicate(includeChildren, duplicateGeometry, keepTangents) : child);

        // Only copies with their own geometry list are registered. Example: when A is duplicated
        // to B and B to C, both B and C get A as original and both are entered in A's clone map.
        if (node.geometries != geometries) {
            Mesh mainMesh = original != null ? original : this;
            node.original = mainMesh;

            // Locking the main mesh matches the removal in releaseRenderer and the iteration in
            // useTangents.
            synchronized (mainMesh) {
                if (mainMesh.clones == null)
                    mainMesh.clones = new WeakHashMap<>();

                mainMesh.clones.put(node, null);
            }
        }

        return node;
    }

    // =========================================
    // RELEASE
    // =========================================

    @Override
    public void destroy (IGL gl) {
        // Releases all renderer resources for this mesh and its subtree without keeping any
        // buffers.
        releaseRenderer(gl, false, false, false);
    }

    final void releaseRenderer (IGL gl, boolean keepVertexBuffer, boolean keepAttrib, boolean keepIndices) {
        // original is only assigned by duplicate, which created the map first, so clones is
        // non-null here; removal is done under the same lock used when registering.
        if (original != null) {
            synchronized (original) {
                original.clones.remove(this);
            }
        }

        // For each geometry, the geometry's renderer data, its face data renderer data and both
        // vertex data references are released through the given GL context.
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            if (geometry.rendererData != null)
                geometry.rendererData.destroy(gl);

            if (geometry.getFaceData().rendererData != null)
                geometry.getFaceData().rendererData.destroy(gl);

            GeometryData.destroyVertexData(gl, geometry.getVertices());
            GeometryData.destroyVertexData(gl, geometry.vertexData);
        }

        // The keep flags are passed to every child unchanged.
        for (int i = 0; i < childs.size(); i++)
            childs.get(i).releaseRenderer(gl, keepVertexBuffer, keepAttrib, keepIndices);
    }

    /**
     * Unlike releaseRenderer this makes no GL calls: renderer data is passed to
     * Renderer.onContextLost and vertex data is released, for this mesh and then recursively for
     * each child.
     */
    final void onContextLost () {
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            Renderer.onContextLost(geometry.rendererData);
            Renderer.onContextLost(geometry.getFaceData().rendererData);
            GeometryData.releaseVertexData(geometry.getVertices());
            GeometryData.releaseVertexData(geometry.vertexData);
        }

        for (int i = 0; i < childs.size(); i++)
            childs.get(i).onContextLost();
    }

    // =========================================
    // SCENE GRAPH
    // =========================================

    @Override
    public int getNumChilds () {
        return childs.size();
    }

    @Override
    public void addChild (Mesh node) {
        // Only adding the mesh to itself is rejected; the child list changes without the hierarchy
        // bit being raised.
        if (node == this)
            throw new IllegalArgumentException();

        childs.add(node);
    }

    public boolean removeChild (Mesh node) {
        return childs.remove(node);
    }

    /**
     * Returns the live list, so edits through it change the tree directly.
     */
    public Array<Mesh> getChilds () {
        return childs;
    }

    @Override
    public Mesh getChild (int index) {
        return childs.get(index);
    }

    /**
     * A null argument becomes an empty list; the previous list is returned to the caller.
     */
    public Array<Mesh> setChilds (Array<Mesh> node) {
        Array<Mesh> ret = childs;
        childs = node != null ? node : new Array<>(0);
        return ret;
    }

    // =========================================
    // GEOMETRIES
    // =========================================

    public int getNumGeometries () {
        // Counts only this mesh's geometries, not those of its children.
        return geometries.size();
    }

    public void addGeometry (GeometryData node) {
        // Appends to the live list without raising any dirty bit.
        geometries.add(node);
    }

    public boolean removeGeometry (GeometryData node) {
        return geometries.remove(node);
    }

    public Array<GeometryData> getGeometries () {
        // Returns the live list; useTangents replaces and appends entries in it.
        return geometries;
    }

    /**
     * Same contract as setChilds: null becomes an empty list and the old list is returned.
     */
    public Array<GeometryData> setGeometries (Array<GeometryData> node) {
        Array<GeometryData> ret = geometries;
        geometries = node != null ? node : new Array<>(0);
        return ret;
    }

    // =========================================
    // ANIMATIONS
    // =========================================

    /**
     * ---- Lists all key times.
     */
    final void listKeyTimes (Set<Float> out, Animation animation) {
        // Key times are collected from this mesh's transform key frames, from the morph data of
        // each geometry's vertices and then from every child, so the Set removes duplicate times
        // across the subtree.
        if (transforms != null)
            transforms.listKeyTimes(out, animation);

        for (int i = 0; i < geometries.size(); i++) {
            VertexData data = geometries.get(i).getVertices();
            if (data.morph != null)
                data.morph.listKeyTimes(out, animation);
        }

        for (int i = 0; i < childs.size(); i++)
            childs.get(i).listKeyTimes(out, animation);
    }

    // =========================================
    // FACE/INDEX/VERTICES COUNT
    // =========================================

    public int getNumFaces () {
        // Sums over this mesh's own geometries only; children are not included.
        int ret = 0;

        for (int i = 0; i < geometries.size(); i++)
            ret += geometries.get(i).getFaceData().getNumFaces();

        return ret;
    }

    public int getNumIndices () {
        // Index total across this mesh's own geometries, taken from each face data.
        int ret = 0;

        for (int i = 0; i < geometries.size(); i++)
            ret += geometries.get(i).getFaceData().getNumIndices();

        return ret;
    }

    public int getNumVertices () {
        // Adds each geometry's vertex count as reported by its face data.
        int ret = 0;

        for (int i = 0; i < geometries.size(); i++)
            ret += geometries.get(i).getFaceData().getNumVertices();

        return ret;
    }

    // =========================================
    // RENDERABLE
    // =========================================

    @Override
    public Iterable<? extends ICullable> getCullableNodes () {
        // Returns geometries alone when there are no children, children alone when there are no
        // geometries, and otherwise children followed by geometries.
        return childs.isEmpty() ? (Iterable) geometries : geometries.isEmpty() ? childs : Iterables.concat(childs, geometries);
    }

    // =========================================
    // TRANSFORMATIONS
    // =========================================

    @Override
    public Mat4x4 getMatrix (Mat4x4 out) {
        // Mirrors the no-argument overload: on identity the output is set to identity but null is
        // returned, so callers can tell the cases apart.
        Mat4x4 mat = getMatrix();

        if (mat == null) {
            // Identity
            out.setIdentity();
            return null;
        } else {
            // Copy the matrix
            out.set(mat);
            return out;
        }
    }

    /**
     * -- Returns the transformation to apply to children, or null if it is identity.
     */
    public Mat4x4 getMatrix () {
        // The identity flag and the local transform are set by updateState; the matrix is rebuilt
        // lazily the first time it is requested after updateState clears matrixValid, and reused
        // until then.
        if (identity)
            return null;

        if (!matrixValid) {
            matrixValid = true;

            // Compute the transformation matrix
            localTransform.getMatrix(cachedMatrix);
        }

        return cachedMatrix;
    }

    // =========================================
    // LINK TO JOINT
    // =========================================

    public boolean isLinkedToJoint () {
        // True whenever a joint name is set, even if the model has no skeleton to resolve it.
        return linkToJoint != null;
    }

    public String getLinkToJoint () {
        return linkToJoint;
    }

    public void setLinkToJoint (String linkToJoint) {
        // Raises no dirty bit; updateState checks the link on every call, so the change is picked
        // up during its next pass.
        this.linkToJoint = linkToJoint;
    }

    // =========================================
    // TRANSFORM
    // =========================================

    public KeyFrame<Transform> getTransforms () {
        // Returns the raw key frames, not the combined local transform.
        return transforms;
    }

    public void setTransforms (KeyFrame<Transform> transforms) {
        // Passing true resets any cached key range and raises the transform dirty bit, so
        // updateState re-evaluates the key frames.
        this.transforms = transforms;
        markTransformDirty(true);
    }

    @Override
    public Transform getTransform (Transform out) {
        // On identity this fills out with identity and returns null, like getMatrix(Mat4x4).
        Transform transform = getTransform();
        if (transform == null) {
            out.setIdentity();
            return null;
        } else {
            out.set(transform);
            return out;
        }
    }

    @Override
    public void setTransform (Transform transform) {
        // A non-null transform becomes a single key frame at time 0; null removes the key frames,
        // so the mesh keeps only the joint transform.
        if (transform != null) {
            KeyFrameTransform value = new KeyFrameTransform(1);
            value.insert(0, transform);
            setTransforms(value);
        } else {
            // Identity
            setTransforms(null);
        }
    }

    public Transform getTransform () {
        // Returns the transform computed by the last updateState, joint transform included, or
        // null when that result is identity.
        if (identity)
            return null;

        return localTransform;
    }

    @Override
    public void transform (Transform out) {
        // Without key frames, out is inserted as the only key at time 0; otherwise it is combined
        // into the existing keys through KeyFrameTransform.multiply, and the transform dirty bit
        // is raised either way.
        if (transforms == null)
            transforms = new KeyFrame<>(1);

        if (transforms.isEmpty())
            ((KeyFrame<Transform>) transforms).insert(0, out);
        else
            KeyFrameTransform.multiply((KeyFrame<Transform>) transforms, out, false);
        markTransformDirty(true);
    }

    // =========================================
    // VOLUME
    // =========================================

    @Override
    public IVolume<?> getVolume (int flags) {
        // BOX is used when the flags name no volume type.
        flags = VolumeOptions.withDefaultType(flags, VolumeType.BOX);

        // Don't take in account other options
        if (childs.isEmpty())
            flags = VolumeOptions.withoutSubObjectsFlag(VolumeOptions.withoutNonCulledFlag(flags));

        // For a mesh without children, the sub-object and non-culled options have already been
        // removed, so a culled leaf still returns a volume while a hidden one does not when the
        // visible option is set.
        boolean includeCulled = VolumeOptions.hasNonCulledFlag(flags);
        boolean includeHidden = VolumeOptions.hasVisibleFlag(flags);

        // If the model is culled, returns null
        if ((includeHidden && !isVisible()) || (includeCulled && isCulled()))
            return null;

        // oriented comes straight from bit 0x10000000 of the flags.
        boolean oriented = (flags & 0x10000000) != 0;
        // A volume needs the local matrix applied only when the transform is not identity and the
        // oriented option is absent; when oriented is also set, computeMeshVolume handles that
        // itself.
        boolean transformVolume = !identity && !VolumeOptions.hasOrientedFlag(flags);
        boolean processTransformedVolume = oriented && transformVolume;
        // Geometries are included unless the sub-object option is set.
        boolean includeGeometries = !VolumeOptions.hasSubObjectsFlag(flags);

        // Returns the cached volume if it exists
        int volumeKey = Model.volumeKey(flags, processTransformedVolume, includeCulled, includeHidden, includeGeometries);
        // Results are cached per combination of options, so each variant is computed once until
        // updateState clears it.
        IVolume volume = volumeCache.get(volumeKey);
        if (volume == null) {
            volume = volumeCache.set(volumeKey, ModelVolumes.computeMeshVolume(
                    flags,
                    this,
                    oriented,
                    processTransformedVolume,
                    includeGeometries,
                    includeHidden,
                    includeCulled
            ));
        }

        // Caches the volume transformed by the local matrix
        if (transformVolume && !processTransformedVolume) {
            // When the mesh volume was computed without the transform, it is wrapped with the
            // current local matrix and stored under the transformed key on every call. Example:
            // non-identity transform, bit 0x10000000 clear, no oriented option: the untransformed
            // volume is computed or fetched, then wrapped.
            volumeKey = Model.volumeKey(flags, true, includeCulled, includeHidden, includeGeometries);
            volume = volumeCache.set(volumeKey, OrientedVolume.of(volume, getMatrix()));
        }

        return volume;
    }

    // =========================================
    // HIERARCHY
    // =========================================

    public void onAnimationChanged () {
        // Resets the cached key range and raises the transform dirty bit, so the next updateState
        // samples the animation again.
        markTransformDirty(true);
    }

    /**
     * Passing true also resets the key range so its cached key lookup starts over.
     */
    private void markTransformDirty (boolean clearParentCache) {
        // Optionally resets the cached key range
        if (clearParentCache && keyRange != null)
            keyRange.reset();

        flags |= 0x100;
    }

    public void onHierarchyChanged () {
        // Bit 0x200 makes the next updateState empty this mesh's volume cache completely.
        flags |= 0x200;
    }

    // =========================================
    // MODEL UPDATE
    // =========================================

    final boolean updateSkinned () {
        // Returns true if this mesh or any descendant has key-frame transforms or a geometry with
        // skinning, morphing or morph targets; along the way it raises transform dirty bits and
        // calls updateSkinning on those geometries.
        boolean skinned = false;

        // An animated transform needs an update
        if (transforms != null) {
            markTransformDirty(false);
            skinned = true;
        }

        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            boolean needUpdate = false;

            if (geometry.faceData.vertices.hasSkinning()
                || geometry.faceData.vertices.hasMorphing()
                || geometry.faceData.vertices.hasMorphTargets()) {
                geometry.updateSkinning();
                needUpdate = true;
            }

            skinned |= needUpdate;
        }

        // The compound assignment always evaluates the call, so every child is visited even after
        // skinned is already true.
        for (int i = 0; i < childs.size(); i++)
            skinned |= childs.get(i).updateSkinned();

        return skinned;
    }

    /**
     * Runs once per update pass for the subtree; returns this mesh's flags as they were before
     * clearing, ORed with its geometries' flags and its children's results, so a parent can see
     * dirty bits anywhere below it.
     */
    final int updateState (Model model) {
        AnimationContext animationContext = model.getAnimationContext();
        int oldFlags, value;

        boolean volumeDirty = false;

        // The joint link applies only when the model has both a skeleton and skin matrices;
        // otherwise any previous joint influence is removed in the else branch.
        if (linkToJoint != null && model.skeleton != null && model.skinMatrices != null) {
            // The joint matrix is re-read when there is no renderer data or when the renderer's
            // animation counter differs from the stored one.
            if (model.rendererData == null || model.rendererData.lastAnimUpdate != lastAnimUpdate) {
                if (model.rendererData != null)
                    lastAnimUpdate = model.rendererData.lastAnimUpdate;

                int jointId = model.skeleton.jointNameToID(linkToJoint);
                Mat4x4 mat = model.skinMatrices[jointId];

                if (jointMatrix == null)
                    jointMatrix = new Mat4x4();

                // Check if updated
                if (!jointMatrix.equals(mat)) {
                    // Only an actual change of the joint matrix updates the joint transform and
                    // marks the volume dirty, so a stationary joint costs no recomputation.
                    jointMatrix.set(mat);
                    jointTransform.setMatrix(mat);
                    volumeDirty = true;
                }
            }
        } else {
            // When the link ends, the joint transform goes back to identity and lastAnimUpdate is
            // reset so a later link is re-read immediately.
            if (jointMatrix != null) {
                jointTransform.setIdentity();
                volumeDirty = true;
                jointMatrix = null;
                lastAnimUpdate = -1;
            }
        }

        // A joint change reuses the transform dirty bit so the transform block below runs.
        if (volumeDirty)
            flags |= 0x100;

        // Clear the dirty flags
        oldFlags = flags;
        // oldFlags keeps the four dirty bits just cleared: 0x200 empties the volume cache, 0x100
        // rebuilds the transform, and 0x400 or 0x800 drop the volume variants.
        flags &= ~0xf00;

        // Clear the volume cache if the hierarchy changed
        if ((oldFlags & 0x200) != 0)
            volumeCache.clear();

        // update starts as true after a joint change, becomes true if the key-frame range reports
        // a change, and becomes true once when key frames were removed while a key range still
        // existed.
        if ((oldFlags & 0x100) != 0) {
            // Updates the transform
            boolean update = volumeDirty;

            if (transforms != null) {
                if (keyRange == null)
                    keyRange = new KeyRange<>();

                AnimGraph animatorContext;
                AnimNode keyFrameNode = (animatorContext = animationContext.getAnimGraph()) == null ? null : animatorContext.getKeyFrameNode();
                update |= transforms.getKeyRange(keyRange, keyFrameNode);
            } else {
                update |= keyRange != null;
                keyRange = null;
            }

            // The transform changed, so clear the cached volumes
            if (update)
                Model.clearVolumeEntries(volumeCache, true);

            // Without key frames the local transform is the joint transform; otherwise the sampled
            // key-frame value is combined with it through multiply(jointTransform,
            // localTransform). identity is then recomputed and the cached matrix marked stale so
            // getMatrix rebuilds it.
            if (update) {
                if (keyRange == null) {
                    localTransform.set(jointTransform);
                } else {
                    keyRange.getValue(localTransform);
                    localTransform.multiply(jointTransform, localTransform);
                }
                identity = localTransform.isIdentity();
                matrixValid = false;
            }
        }

        // Clear the volume variants if the visibility or the culling changed
        if ((oldFlags & 0xc00) != 0)
            Model.clearVolumeVariants(volumeCache);

        // Propagates to all geometries part of this mesh
        value = 0;
        // Each geometry gets back-references to the model and this mesh and its material is
        // resolved; its 0x100 and 0x200 bits are cleared but kept in geometryFlags for the checks
        // below.
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            geometry.model = model;
            geometry.mesh = this;

            // Ensure the material data is correctly bound
            geometry.getMaterial();

            // The animation context is from the model
            animationContext = model.getAnimationContext();

            int geometryFlags = geometry.flags;
            geometry.flags &= ~0x200;
            geometry.flags &= ~0x100;

            // Bit 0x200 on a geometry asks its renderer data to refresh vertices.
            if ((geometryFlags & 0x200) != 0 && geometry.rendererData != null)
                geometry.rendererData.updateVtx();

            // Bit 0x100 on a geometry triggers sampling of its vertex animation through a lazily
            // created key range.
            if ((geometryFlags & 0x100) != 0) {
                if (geometry.keyRange == null)
                    geometry.keyRange = new KeyRange<>();

                AnimGraph animatorContext;
                AnimNode keyFrameNode = (animatorContext = animationContext.getAnimGraph()) == null ? null : animatorContext.getKeyFrameNode();
                boolean update = geometry.vertexData.fillKeyRange(geometry.keyRange, keyFrameNode);

                VertexData vertexData;
                if ((vertexData = geometry.getVertices()).hasMorphTargets()) {
                    boolean morphChanged = false;
                    MorphTargets targets = vertexData.morphTargets;
                    int length = targets.namedTargets.size();

                    // These arrays hold one entry per named target and are reallocated only when
                    // the target count changes.
                    if (geometry.morphNames == null || geometry.morphNames.length != length)
                        geometry.morphNames = new String[length];

                    if (geometry.morphWeights == null || geometry.morphWeights.length != length)
                        geometry.morphWeights = new float[length];

                    // When the count changes, the used flags and the per-name Percent map are
                    // rebuilt, with one fresh Percent per target name.
                    if (targets.used == null || targets.used.length != length) {
                        // Create a percent entry for both the static array and the dictionary
                        targets.used = new boolean[length];
                        targets.percents.clear();
                        for (String name : targets.namedTargets.keySet())
                            targets.percents.put(name, new Percent());
                    }

                    // The top arrays always hold exactly four slots.
                    if (geometry.topNames == null)
                        geometry.topNames = new String[4];

                    if (geometry.topWeights == null)
                        geometry.topWeights = new float[4];

                    String[] names = geometry.morphNames;
                    float[] weights = geometry.morphWeights;
                    String[] topNames = geometry.topNames;
                    float[] topWeights = geometry.topWeights;

                    // Find the top values
                    AnimGraph animatorContext1;
                    // With an animation graph, every percent is zeroed and the graph writes the
                    // current weights; names and weights are then stored in the map's iteration
                    // order, so slot index follows that order.
                    if ((animatorContext1 = animationContext.getAnimGraph()) != null) {
                        // Renew the percentages
                        for (Percent percent : targets.percents.values())
                            percent.set(0);

                        // Fill the results
                        animatorContext1.getTargets(model, targets.percents);

                        int index = 0;
                        for (Map.Entry<String, Percent> entry : targets.percents.entrySet()) {
                            String name = entry.getKey();
                            float weight = entry.getValue().get();
                            VertexData target = targets.getTargetVertexData(name);

                            // A target with weight zero or below, or without vertex data, is
                            // stored as absent: a null name and weight 0.
                            if (weight <= 0f || target == null) {
                                weight = 0;
                                name = null;
                            }

                            morphChanged |= weights[index] != weight || !Objects.equals(names[index], name);

                            names[index] = name;
                            weights[index] = weight;
                            // Zero-weight entries are marked used in advance so the top selection
                            // below skips them.
                            targets.used[index] = weight == 0;
                            index++;
                        }

                        if (morphChanged) {
                            // Selection picks up to four highest weights, scanning all slots each
                            // round; on ties the lowest slot wins. Example: weights 0.2, 0, 0.7,
                            // 0.5, 0.1, 0.3 give tops 0.7, 0.5, 0.3, 0.2, and 0.1 is left out.
                            int max = 4;
                            int size = names.length;
                            int topSize = MathFunc.min(max, size);

                            int i1 = 0;
                            // First updates the top names
                            for (; i1 < topSize; i1++) {
                                int topIndex = -1;
                                float topWeight = 0f;

                                // Find the top
                                for (int j = 0; j < size; j++) {
                                    if (!targets.used[j] && (topIndex == -1 || topWeight < weights[j])) {
                                        topIndex = j;
                                        topWeight = weights[topIndex];
                                    }
                                }

                                // If none, stop here
                                if (topIndex == -1 || topWeight == 0)
                                    break;

                                // The chosen slot is marked used so the next round finds the next
                                // largest weight.
                                targets.used[topIndex] = true;
                                topNames[i1] = names[topIndex];
                                topWeights[i1] = topWeight;
                            }

                            // Ensure the array is clean for missing entries
                            for (; i1 < max; i1++) {
                                // Leftover slots are cleared so fewer than four active targets
                                // leave no stale names or weights; with two active targets, slots
                                // 2 and 3 become null and 0.
                                topNames[i1] = null;
                                topWeights[i1] = 0;
                            }
                        }
                    } else {
                        // When the graph isn't used, we reset all values
                        for (int index = 0, numTargets = targets.getNumTargets(); index < numTargets; index++) {
                            // Without a graph every weight and name is reset; the top arrays are
                            // cleared only when some entry was non-zero or named.
                            morphChanged |= weights[index] != 0 || names[index] != null;
                            names[index] = null;
                            weights[index] = 0;
                        }

                        if (morphChanged) {
                            Arrays.fill(topNames, null);
                            Arrays.fill(topWeights, 0);
                        }
                    }

                    // A change in the morph weights counts as an animation update for this
                    // geometry.
                    update |= morphChanged;
                }

                // Renderer data is told about animation changes only when the key range or morph
                // weights changed.
                if (update && geometry.rendererData != null)
                    geometry.rendererData.updateAnim();

                // The non-short-circuit OR evaluates both sides; cached skinning arrays are
                // dropped whenever the animation changed or the vertices are skinned.
                if (update | geometry.faceData.vertices.hasSkinning()) {
                    geometry.skinWeights = null;
                    geometry.skinIndices = null;
                    geometry.skinNormals = null;
                    geometry.skinMatrices = null;
                    geometry.faceData.vertices.hasSkinning();
                }
            }

            // Geometry flags other than 0x1000 are collected so changes in any geometry reach the
            // cache check and the return value.
            value |= geometryFlags & ~0x1000;
        }

        // Clear the volume cache if a geometry changed
        if ((value & 0x300) != 0)
            volumeCache.clear();

        // Propagate to all childs
        int newFlags = 0;
        // Children are updated after this mesh's geometries; any dirty bit in their combined
        // result clears every volume entry here.
        for (int i = 0; i < childs.size(); i++)
            newFlags |= childs.get(i).updateState(model);

        // Any of the four dirty bits coming up from a child clears every volume entry cached on
        // this mesh.
        if ((newFlags & 0xf00) != 0)
            Model.clearAllVolumeEntries(volumeCache);

        // Returning the pre-clear flags lets the parent react to changes in this mesh as well as
        // below it.
        return oldFlags | value | newFlags;
    }

    /** Computes the tangents of the flagged geometries, splitting a geometry whose faces have mixed tangent orientations. */
    @Deprecated public void useTangents (boolean[] tangents) {
        // The basis edge vectors serve as scratch space for each triangle's corners.
        TangentBasis basis = new TangentBasis();
        Array<GeometryData> outGeoms = new Array<>(2);
        boolean addTangents = false;

        // The bound is fixed at the start, so geometries appended by a split are not revisited in
        // this call.
        for (int i = 0, len = MathFunc.min(this.getNumGeometries(), tangents.length); i < len; i++) {
            if (!tangents[i])
                continue;

            // This local shadows the original field and holds the geometry being processed, which
            // is released if it gets split.
            GeometryData original = this.getGeometries().get(i);
            outGeoms.clear();

            GeometryData geometry = original;
            VertexData data = geometry.getVertices();
            Vec3Array vertices = data.positions;
            Vec3Array normalArray = data.normals;
            Vec2Array texArray = data.texCoords;

            // Geometry without positions, texture coordinates or normals is skipped.
            if (vertices == null || texArray == null || normalArray == null)
                continue;

            // Find the face and allocate a new arrays
            Faces faces = geometry.getFaceData().faces;
            Vec3Array outnormals;

            int nf = faces.getNumFaces();
            int nv = vertices.length;
            int[] f = new int[3];

            // Existing tangents with a non-zero orientation mark geometry already processed and
            // are skipped; otherwise the array is reused with every vertex that a face references
            // reset to zero.
            if (data.tangents != null) {
                if (geometry.getFaceData().tangentOrientation != 0)
                    continue;

                // Simply clear
                outnormals = data.tangents;

                for (int j = 0; j < nf; j++) {
                    faces.get(j, f);

                    for (int k = 0; k < 3; k++) {
                        outnormals.setZero(f[k]);
                    }
                }
            } else {
                // Without existing tangents a new array is allocated with one entry per vertex.
                outnormals = new Vec3Array(nv);
            }

            // Prepare the buffers for the next iteration
            Vec3 tangent = new Vec3();
            Vec3 outbi = new Vec3();
            Vec3 normal = new Vec3();
            Vec3 extp = new Vec3();

            int positiveOrientation = 0, negativeOrientation = 0;
            boolean[] recompute = new boolean[nf];
            boolean isPositive;

            // For each face, a normal comes from the cross product of two edge vectors, and the
            // basis supplies the texture tangent and bitangent; the sign of their cross product
            // against the normal gives the face's orientation.
            for (int j = 0; j < nf; j++) {
                faces.get(j, f);

                Vec3 ext = basis.edgeA, ext2 = basis.edgeB, ext3 = basis.edgeC;

                vertices.get(f[0], ext);
                vertices.get(f[1], ext2);
                vertices.get(f[2], ext3);

                normal.cross(ext2.subtract(ext, ext2), ext3.subtract(ext, ext3));
                normal.normalize();
                basis.computeTriangleTangent(vertices, texArray, f, tangent, outbi);

                // See if the tangent orientation matches the normal computed from the tangent and binormal
                isPositive = extp.cross(tangent, outbi).dot(normal) >= 0;

                // Counts of each orientation decide whether a split is needed.
                if (isPositive)
                    positiveOrientation++;
                else
                    negativeOrientation++;

                // recompute records each face's orientation so faces can be sorted into the two
                // parts.
                recompute[j] = isPositive;

                // Each face's tangent is added to all three of its vertices, so a shared vertex
                // accumulates the tangents of every face around it.
                for (int k = 0; k < 3; k++) {
                    outnormals.add(f[k], tangent);
                }
            }

            // Check if the mesh needs to be split in up to 2 parts
            boolean split = negativeOrientation > 0 && positiveOrientation > 0 && !data.physic;

            // A split happens only when both orientations occur and the data is not marked physic;
            // without a split the majority orientation is assigned, with ties and faceless
            // geometry getting -1. Example: 7 positive and 3 negative faces give parts of 7 and 3
            // faces.
            if (split) {
                Log.printf("Split tangents: %d/%d\n", negativeOrientation, positiveOrientation);

                // Create two meshes
                Faces positive = new Faces(positiveOrientation);
                Faces negative = new Faces(negativeOrientation);
                Face face = new Face();

                // Faces keep their relative order inside each part.
                int positiveIndex = 0, negativeIndex = 0;
                for (int j = 0; j < faces.getNumFaces(); j++) {
                    faces.get(j, face);

                    if (recompute[j])
                        positive.set(positiveIndex++, face);
                    else
                        negative.set(negativeIndex++, face);
                }

                // Each part gets its own tangent orientation
                FaceData faceData;
                (faceData = new FaceData(negative, geometry.getVertices())).tangentOrientation = -1;
                // The negative part comes first with orientation -1 and the positive part second
                // with +1; both use the original vertex data.
                outGeoms.add(geometry.with(faceData));
                (faceData = new FaceData(positive, geometry.getVertices())).tangentOrientation = 1;
                outGeoms.add(geometry.with(faceData));
            } else {
                // Assign the general orientation
                geometry.getFaceData().tangentOrientation = positiveOrientation > negativeOrientation ? 1 : -1;
            }

            if (split) {
                // The parts are processed in order, negative first; both write into the same
                // tangent array.
                for (int j = 0; j < 2; j++) {
                    // Recompute the tangent with the orientations swapped
                    geometry = outGeoms.get(j);
                    faces = geometry.getFaceData().faces;
                    nf = faces.getNumFaces();

                    boolean invert = j == 0;
                    Vec3Array output = outnormals;
                    Vec2Array outtex = texArray;
                    Vec3Array vertices1 = vertices;
                    Faces faces1 = faces;
                    TangentBasis basis12 = basis;

                    // Reset all accumulated data so far
                    int[] f1 = new int[3];
                    Vec3 outnormal = new Vec3();

                    nf = faces1.getNumFaces();

                    // The negative part zeroes the whole array, while the positive part zeroes
                    // only its own vertices; a vertex referenced by both parts therefore ends up
                    // holding only the positive part's sum.
                    if (!invert) {
                        for (int k = 0; k < nf; k++) {
                            faces1.get(k, f1);

                            for (int m = 0; m < 3; m++) {
                                output.setZero(f1[m]);
                            }
                        }
                    } else {
                        output.setZero();
                    }

                    // Acumulate
                    for (int k = 0; k < nf; k++) {
                        faces1.get(k, f1);
                        // Only the tangent is needed here, so no bitangent output is passed.
                        basis12.computeTriangleTangent(vertices1, outtex, f1, outnormal, null);

                        for (int m = 0; m < 3; m++) {
                            output.add(f1[m], outnormal);
                        }
                    }

                    // Orthogonalize against the normals
                    TangentBasis.orthogonalizeNormals(nv, normalArray, outnormals);
                }
            } else {
                // Orthogonalize against the normals
                TangentBasis.orthogonalizeNormals(nv, normalArray, outnormals);
            }

            // The tangents are stored on the shared vertex data, so every part sees them.
            data.tangents = outnormals;
            // After a split this notifies the last part processed, which is the positive one.
            geometry.onVerticesChanged(split);

            // We got two parts, destroy and replace the object
            if (outGeoms.size() == 2) {
                GeometryData geomA = outGeoms.get(0);
                GeometryData geomB = outGeoms.get(1);

                this.getGeometries().set(i, geomA);
                this.addGeometry(geomB);
                addTangents = true;
                original.release();
            }
        }

        // Clones are refreshed only when at least one geometry was split.
        if (!addTangents)
            return;

        // Also update clones
        WeakHashMap<Mesh, Object> clones = this.clones;

        // The lock on this mesh matches registration in duplicate, and only the main mesh holds
        // registered clones.
        if (clones != null) synchronized (this) {
            for (Mesh mesh : clones.keySet()) {
                // The check skips this mesh itself, since only the other clones need a refresh.
                if (this == mesh)
                    continue;

                // Simply recopy the arrays
                Mesh clone = mesh;
                Mesh origin = clone.original;

                // Every registered clone had original set by duplicate, so a missing one is
                // treated as an illegal state.
                if (origin == null)
                    throw new IllegalStateException();

                // Only clones that don't share the geometries of their origin
                if (clone.geometries != origin.geometries) {
                    // Clones with their own geometry list get fresh copies of the main mesh's
                    // current geometries using their stored keepTangents; their old copies are
                    // released and the old list emptied.
                    boolean keepTangents = clone.keepTangents;

                    Array<GeometryData> oldData = clone.geometries;
                    Array<GeometryData> newData = origin.geometries;
                    Array<GeometryData> copies = new Array<>(newData.size());

                    for (int j = 0; j < newData.size(); j++)
                        copies.add(newData.get(j).copy(keepTangents));

                    clone.geometries = copies;

                    for (GeometryData data : oldData)
                        data.release();

                    oldData.clear();
                }
            }
        }
    }

    // =========================================
    // VISIBILITY
    // =========================================

    public boolean isVisibleAndNotCulled () {
        // Requires bit 0x20 set and bit 0x40 clear; for example flags 0x60, visible but culled,
        // gives false.
        return (flags & 0x60) == 0x20;
    }

    @Override
    public boolean isVisible () {
        return (flags & 0x20) != 0;
    }

    public void setVisible (boolean visible) {
        // Bit 0x400 is raised only when the value actually changes; calling setVisible(true) on a
        // visible mesh changes nothing.
        if ((flags & 0x20) != 0 != visible) {
            if (visible)
                flags |= 0x20;
            else
                flags &= ~0x20;
            flags |= 0x400;
        }
    }

    @Override
    public boolean isCulled () {
        return (flags & 0x40) != 0;
    }

    @Override
    public void setCulled (boolean culled) {
        // Like setVisible, this raises bit 0x800 only on an actual change, so updateState drops
        // the volume variants.
        if ((flags & 0x40) != 0 != culled) {
            if (culled)
                flags |= 0x40;
            else
                flags &= ~0x40;
            flags |= 0x800;
        }
    }

    public boolean isDrawBoundingVolume () {
        return (flags & 0x80) != 0;
    }

    /**
     * Toggles only bit 0x80; no dirty bit is raised because volumes do not depend on it.
     */
    public void setDrawBoundingVolume (boolean drawBoundingVolume) {
        if (drawBoundingVolume)
            flags |= 0x80;
        else
            flags &= ~0x80;
    }
}
