/*
 * Computes bounding volumes for model trees, single meshes, raw geometry, skinned vertex sets and
 * merged volume lists. The model and mesh paths walk the hierarchy recursively, threading one
 * accumulated volume through every call and widening it with Volumes.concatenate. Each call
 * composes its local-to-world matrix in a temporary taken from MemoryAllocator and frees it before
 * returning. Per-geometry work goes to one of two stateless strategies. The ranged one rebuilds a
 * volume from the face-referenced vertex positions and interpolates between animation keys. The
 * plain one transforms the volume the geometry already supplies.
 */
package app.render;

import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public abstract class ModelVolumes {
    /**
     * Both strategies keep no state, so one shared instance of each serves every call.
     */
    private static final RangedVolumeStrategy rangedStrategy = new RangedVolumeStrategy();
    private static final PlainVolumeStrategy plainStrategy = new PlainVolumeStrategy();

    public static final IVolume<?> computeModelVolume(int options, Model model, int frameIndex, boolean rangeAnimation, boolean collectChildren, boolean recursiveStart, boolean recursiveEnd) {
        // rangeAnimation picks vertex-based volumes that follow animated vertex data. Otherwise
        // each geometry's own stored volume is used.
        final ModelVolumes modelVolumes = (rangeAnimation ? rangedStrategy : plainStrategy);
        
        final VolumeType type = VolumeOptions.getType(options);

        // Starts with no accumulated volume and no parent matrix.
        return collectModelVolume(modelVolumes, type, model, frameIndex, null, null, collectChildren, recursiveStart, recursiveEnd);
    }

    public static final IVolume<?> computeMeshVolume(int options, Mesh mesh, boolean rangeAnimation, boolean collectSiblings, boolean collectChildren, boolean recursiveStart, boolean recursiveEnd) {
        final ModelVolumes modelVolumes = (rangeAnimation ? rangedStrategy : plainStrategy);
        
        final VolumeType type = VolumeOptions.getType(options);
        return collectMeshVolume(modelVolumes, type, mesh, null, null, collectSiblings, collectChildren, recursiveStart, recursiveEnd);
    }

    public static final IVolume<?> computeGeometryVolume(VolumeType type, GeometryData geometry, VertexData vertexDataBase, VertexData vertexDataMorph) {
        // Always uses the ranged strategy, since only it builds a volume from vertex data.
        return rangedStrategy.buildMorphVolume(type, null, geometry, vertexDataBase, vertexDataMorph);
    }

    /**
     * Returns null for null vertices. With skin data, a vertex counts only if jointIndex appears
     * among its joint ids, and null is returned when no vertex qualifies. skinVertices
     * needs an entry for every vertex.
     */
    public static final IVolume<?> computeSkinVolume(VolumeType type, Vec3Array vertices, SkinVertices skinVertices, int jointIndex) {
        if (vertices == null) {
            return null;
        }
        // Without skin data, every vertex counts.
        if (skinVertices != null) {
            final Vec3 tempV = new Vec3();
            // Sized for the worst case where every vertex qualifies. Only the first vertexCount
            // entries are filled and passed on.
            final Vec3Array verticesBoneZero = new Vec3Array(vertices.length);
            int vertexCount = 0;

            for (int i = 0, size = vertices.length; i < size; ++i) {
                final SkinVertex boneVertex = skinVertices.get(i);

                boolean vertexHasJoint = false;
                // A linear scan of the vertex's joint ids. One match is enough, whatever its
                // weight.
                for (int n = 0, bMax = boneVertex.ids.length; n < bMax; ++n) {
                    if (boneVertex.ids[n] == jointIndex) {
                        vertexHasJoint = true;
                        break;
                    }
                }

                if (!vertexHasJoint) {
                    continue;
                }

                vertices.get(i, tempV);
                verticesBoneZero.set(vertexCount++, tempV);
            }
            if (vertexCount == 0) {
                return null;
            }

            // For example, 5 vertices of which 2 list jointIndex give a volume computed from just
            // those 2 positions.
            return VolumeComputer.compute(type, verticesBoneZero, vertexCount);
        }

        return VolumeComputer.compute(type, vertices, vertices.length);
    }

    public static final IVolume<?> mergeVolumes(Mat4x4[] matrices, IVolume<?>[] volumes) {
        // matrices is indexed in step with volumes, so it needs at least as many entries.
        final int modelCount = volumes.length;

        IVolume<?> result = null;
        for (int i = 0; i < modelCount; ++i) {
            final Mat4x4 matrix = matrices[i];
            final IVolume<?> toAdd = volumes[i];
            // A null volume is skipped, and its matrix is never read.
            if (toAdd == null) {
                continue;
            }

            // Each volume is transformed by its own matrix before being merged into the running
            // result.
            result = Volumes.concatenate(result, toAdd, matrix);
        }

        // The merged result is always converted to an axis-aligned volume before it is returned.
        result = Volumes.toAxisAligned(result);
        return result;
    }

    private static IVolume<?> collectModelVolume(ModelVolumes volumeLogic, VolumeType type, Model model, int frameIndex, IVolume<?> volume, Mat4x4 parentLocalToWorld, boolean collectChildren, boolean recursiveStart, boolean recursiveEnd) {
        // recursiveStart prunes invisible nodes and recursiveEnd prunes culled ones. A pruned node
        // contributes nothing and neither do its descendants.
        if (recursiveStart && !model.isVisible()) {
            return volume;
        }
        if (recursiveEnd && model.isCulled()) {
            return volume;
        }

        final Mat4x4 temp = MemoryAllocator.allocMat();
        // When collectChildren is true, the model's own matrix is applied on top of the parent's.
        // When it is false, the parent matrix is used unchanged, so the top-level call uses a null
        // matrix.
        final Mat4x4 localToWorld = (collectChildren ? Mat4x4.multiply(temp, parentLocalToWorld, model.getMatrix(temp)) : parentLocalToWorld);

        final Array<Mesh> meshes = model.getMeshes(frameIndex);
        for (int i = 0, size = meshes.size(); i < size; ++i) {
            final Mesh mesh = meshes.get(i);
            // Meshes are called with collectSiblings true, which applies each mesh's matrix, and
            // collectChildren false, which makes them descend into their child meshes.
            volume = collectMeshVolume(volumeLogic, type, mesh, volume, localToWorld, true, false, recursiveStart, recursiveEnd);
        }

        final Array<Model> childs = model.getChilds();
        for (int i = 0, size = childs.size(); i < size; ++i) {
            // Children always apply their own matrix and receive the volume gathered so far.
            volume = collectModelVolume(volumeLogic, type, childs.get(i), frameIndex, volume, localToWorld, true, recursiveStart, recursiveEnd);
        }

        // without any geometry, fall back to the positions of the skeleton joints
        if (volume == null && model.skeletonAbsoluteMatrices != null) {
            // volume still holds whatever earlier siblings added before this call. So the joint
            // fallback only fires when the whole traversal has gathered nothing up to this point.
            volume = Volumes.concatenate(volume, computeSkeletonVolume(type, localToWorld, model.skeletonAbsoluteMatrices));
        }

        // Freed only after the children have used localToWorld, because the matrix may live in
        // temp.
        MemoryAllocator.free(temp);
        return volume;
    }

    private static IVolume<?> computeSkeletonVolume(VolumeType type, Mat4x4 localToWorld, Mat4x4[] jointMatrices) {
        final Vec3 tempV = new Vec3();
        final Vec3Array jointPositions = new Vec3Array(jointMatrices.length);
        // Only the translation of each joint matrix is used, so the volume covers joint positions
        // and not any geometry around them.
        for (int i = 0; i < jointMatrices.length; ++i) {
            jointMatrices[i].getTranslationWorld(tempV);
            if (localToWorld != null) {
                localToWorld.multiply(tempV, tempV);
            }
            jointPositions.set(i, tempV);
        }
        return VolumeComputer.compute(type, jointPositions, jointPositions.length);
    }

    private static IVolume<?> collectMeshVolume(ModelVolumes volumeLogic, VolumeType type, Mesh mesh, IVolume<?> volume, Mat4x4 parentLocalToWorld, boolean collectSiblings, boolean collectChildren, boolean recursiveStart, boolean recursiveEnd) {
        // Pruning uses the same rules as in collectModelVolume.
        if (recursiveStart && !mesh.isVisible()) {
            return volume;
        }
        if (recursiveEnd && mesh.isCulled()) {
            return volume;
        }

        final Mat4x4 temp = MemoryAllocator.allocMat();
        // collectSiblings decides whether this mesh's own matrix is applied. computeMeshVolume
        // passes it through, and recursion always passes true.
        final Mat4x4 localToWorld = (collectSiblings ? Mat4x4.multiply(temp, parentLocalToWorld, mesh.getMatrix(temp)) : parentLocalToWorld);

        final Array<GeometryData> geometries = mesh.getGeometries();
        for (int i = 0, size = geometries.size(); i < size; ++i) {
            final GeometryData geometry = geometries.get(i);
            volume = Volumes.concatenate(volume, volumeLogic.buildGeometryVolume(type, localToWorld, geometry));
        }

        // Child meshes are visited only when collectChildren is false, and the recursion itself
        // passes false so it keeps descending.
        if (!collectChildren) {
            final Array<Mesh> childs = mesh.getChilds();
            for (int i = 0, size = childs.size(); i < size; ++i) {
                volume = collectMeshVolume(volumeLogic, type, childs.get(i), volume, localToWorld, true, false, recursiveStart, recursiveEnd);
            }
        }

        MemoryAllocator.free(temp);
        return volume;
    }
    
    /**
     * Returns the volume of one geometry in the space of localToWorld, or null when it has none.
     */
    abstract IVolume<?> buildGeometryVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry);

    abstract IVolume<?> buildMorphVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry, VertexData vertexDataBase, VertexData vertexDataMorph);

    ModelVolumes() {
    }

    static final class RangedVolumeStrategy extends ModelVolumes {
        /**
         * Reads the geometry's current vertex key range. A single key gives one volume, and two
         * keys are blended at the range's t.
         */
        @Override
        IVolume<?> buildGeometryVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry) {
            final KeyRange<VertexData> vertexDataRange = geometry.getVertexDataRange();
            if (vertexDataRange.isSingleValue()) {
                return buildMorphVolume(type, localToWorld, geometry, vertexDataRange.getSingleValue(), null);
            }

            final IVolume prevVolume = buildMorphVolume(type, localToWorld, geometry, vertexDataRange.getPrevious(), null);
            final IVolume nextVolume = buildMorphVolume(type, localToWorld, geometry, vertexDataRange.getNext(), null);
            // If either key yields no volume, the geometry contributes nothing at all, rather than
            // a volume from one key.
            if (prevVolume == null || nextVolume == null) {
                return null;
            }
            // Cloning keeps prevVolume intact while the copy takes the interpolated result, with t
            // expected to run from prev toward next.
            return prevVolume.clone().interpolate(prevVolume, nextVolume, vertexDataRange.getT());
        }

        @Override
        IVolume<?> buildMorphVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry, VertexData vertexDataBase, VertexData vertexDataMorph) {
            if (geometry == null || vertexDataBase == null) {
                return null;
            }

            geometry.onVerticesAccess(false, false);

            // Marks vertices that at least one face references, so unreferenced positions do not
            // widen the volume. Every face index must be below the base position count.
            final boolean usedVertices[] = new boolean[vertexDataBase.positions.length];
            int usedCount = 0;

            final Faces faces = geometry.getFaceData().faces;
            final int[] triangleVertexIndices = new int[3];

            for (int i = 0, triangleCount = faces.getNumFaces(); i < triangleCount; ++i) {
                faces.get(i, triangleVertexIndices);

                for (int n = 0; n < 3; ++n) {
                    final int vertexIndex = triangleVertexIndices[n];
                    // For example, faces (0,1,2) and (2,1,3) mark four vertices, so usedCount is
                    // 4.
                    if (usedVertices[vertexIndex]) {
                        continue;
                    }
                    usedVertices[vertexIndex] = true;
                    ++usedCount;
                }
            }

            if (usedCount == 0) {
                return null;
            }

            final Vec3 tempV = new Vec3();
            final Vec3 tempV2 = new Vec3();
            final Vec3Array boundsVertices = new Vec3Array(usedCount);
            int boundsVerticesCount = 0;

            // A second pass copies only the marked vertices, in index order, into an array of
            // exactly usedCount entries.
            for (int i = 0, vertexCount = vertexDataBase.positions.length; i < vertexCount; ++i) {
                if (!usedVertices[i]) {
                    continue;
                }

                // Vector position := base + morph
                vertexDataBase.positions.get(i, tempV);
                if (vertexDataMorph != null) {
                    // The morph data is indexed like the base data and adds an offset to each
                    // position.
                    vertexDataMorph.positions.get(i, tempV2);
                    tempV.add(tempV2);
                }
                if (localToWorld != null) {
                    localToWorld.multiply(tempV, tempV);
                }
                boundsVertices.set(boundsVerticesCount++, tempV);
            }

            // boundsVerticesCount equals usedCount here, so the array length is the filled count.
            return VolumeComputer.compute(type, boundsVertices, boundsVertices.length);
        }
    }

    static final class PlainVolumeStrategy extends ModelVolumes {
        @Override
        IVolume<?> buildGeometryVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry) {
            // Uses the volume the geometry stores for these options, transformed by localToWorld,
            // with no per-vertex work.
            return Volumes.concatenate(null, geometry.getVolume(type.volumeOptions), localToWorld);
        }

        @Override
        IVolume<?> buildMorphVolume(VolumeType type, Mat4x4 localToWorld, GeometryData geometry, VertexData vertexDataBase, VertexData vertexDataMorph) {
            // Throws IllegalStateException on every call.
            throw new IllegalStateException();
        }
    }
}
