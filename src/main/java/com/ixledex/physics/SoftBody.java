/*
 * Wraps a native soft body whose nodes and triangles come from a loaded model, and writes the
 * simulated vertex data back into that model on each update. The constructor allocates the native
 * body and registers a load listener on a ModelInstance. When the model loads, the listener merges
 * every triangle of every mesh into one combined vertex list, records for each geometry which
 * combined vertex each of its own vertices maps to, and stores the combined positions, normals and
 * faces as pending data. initializeFromModel hands that data to native code a single time; after
 * that, update asks native code to fill the pending arrays and copies them back into the meshes,
 * rebuilding tangents when asked. Most remaining methods forward to native calls on the handle,
 * after checking it and often range-checking the argument.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;

public class SoftBody extends CollisionObject
{
    /**
     * Static scratch objects that update reuses for every face instead of allocating per triangle,
     * shared by all instances. triangleIndices receives the three vertex indices of a face, and
     * the vertex and uv objects hold edge and texture-coordinate deltas.
     */
    private static final int[] triangleIndices = new int[3];
    private static final Vec3 tangent = new Vec3();
    private static final Vec3 vertexA = new Vec3();
    private static final Vec3 vertexB = new Vec3();
    private static final Vec3 vertexC = new Vec3();
    private static final Vec3 vertexD = new Vec3();
    private static final Vec2 uvA = new Vec2();
    private static final Vec2 uvB = new Vec2();
    private static final Vec2 uvC = new Vec2();
    private static final Vec2 uvD = new Vec2();

    /**
     * The renderable copy of the model: its internal model supplies the physics geometry and is
     * also the target that update writes simulated positions into.
     */
    private ModelInstance modelInstance;
    /**
     * Native soft body pointer from nAlloc; destroy sets it to 0, which makes a second destroy do
     * nothing.
     */
    private long nativeHandle;

    /**
     * Read only through isAutoUpdate; update itself does not check it.
     */
    private boolean autoUpdate;
    /**
     * update rebuilds tangents only while this is true; accumulateTangents then chooses between
     * averaging over all faces that touch a vertex and keeping the value of the last such face.
     */
    private boolean updateTangents;
    private boolean accumulateTangents;

    /**
     * Combined vertex positions built by the load listener, in combined-vertex order. After setup,
     * nUpdate receives this array, and update copies from it into each geometry through that
     * geometry's index map.
     */
    private Vec3Array pendingPositions;
    /**
     * Combined normals, or null when no geometry had normals; in that case update passes null to
     * nUpdate and skips normals.
     */
    private Vec3Array pendingNormals;

    /**
     * Combined faces. While non-null, the native body still needs nInit; initializeFromModel
     * clears it after that call, and this is how update tells setup apart from simulation.
     */
    private Faces pendingFaces;

    /**
     * Caller's listener. It fires once after native setup and is then dropped.
     */
    private OnLoadListener<SoftBody> loadListener;

    /**
     * Allocates the native body against the world's soft body info, links the native side back to
     * this object, starts loading the model instance and registers the listener that builds the
     * physics geometry. It ends by trying setup, which does nothing until the model is loaded and
     * pendingFaces has been set.
     */
    protected SoftBody(PhysicWorld physicWorld, AsyncModel model,
                       final Transform transform, OnLoadListener<SoftBody> loadListener)
    {
        super(physicWorld);

        long softBodyWorldInfoId = physicWorld.getSoftBodyWorldInfo().getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);

        nativeHandle = nAlloc(softBodyWorldInfoId);
        PhysicWorld.assertNotNull(nativeHandle);

        // Stores this object on the native side so native code can map from the handle back to it;
        // destroy clears it before deleting.
        nSetUserPointer(nativeHandle, this);

        // All three modes start on, so by default tangents are rebuilt by averaging.
        autoUpdate = true;
        updateTangents = true;
        accumulateTangents = true;

        // The instance is named after this object's hash code, written as a decimal string.
        modelInstance = new ModelInstance(Integer.toString(hashCode()));
        modelInstance.instanciate(model, true);

        // Runs once the model instance has loaded, turning the model's triangles into the single
        // combined geometry that the native body is built from.
        modelInstance.onLoad(new OnLoadListener() {
            @Override
            public void onLoad(Object asset) {
                ModelInstance modelInstance = (ModelInstance) asset;
                Model internalModel = modelInstance.getInternalModelIfLoaded();

                // Collects every triangle of every geometry into one vertex list; storeTriangle
                // returns the combined indices given to the three vertices set just before it.
                final GeometryBuilder geometryBuilder = new GeometryBuilder();

                Vec3 temp = new Vec3();
                final int[] indices = new int[3];
                boolean hasNormals = false;

                // Only the meshes returned by getMeshes(0) become physics geometry, and update
                // walks the same list when it copies results back.
                Array<Mesh> meshes = internalModel.getMeshes(0);
                for (int i = 0; i < meshes.size(); i++) {
                    Mesh mesh = meshes.get(i);
                    Transform localTransform = mesh.getTransform();
                    // The mesh's local transform is baked into the physics positions below and
                    // then removed from the mesh. update later overwrites the mesh positions with
                    // simulated ones that already include it, so keeping it would apply it twice.
                    mesh.setTransform(null);

                    Array<GeometryData> geometries = mesh.getGeometries();
                    for (int j = 0; j < geometries.size(); j++) {
                        GeometryData geometry = geometries.get(j);
                        VertexData vertexData = geometry.getVertices();
                        Faces faces = geometry.getFaceData().faces;
                        Vec3Array positions = vertexData.positions;
                        // Maps each vertex index of this geometry to an index in the combined
                        // list. A vertex shared by several faces ends up with the index from the
                        // last face that stores it, and a vertex used by no face keeps 0.
                        int[] physicVert = new int[positions.length];

                        int faceCount = faces.getNumFaces();
                        for (int f = 0; f < faceCount; f++) {
                            faces.get(f, indices);

                            for (int k = 0; k < 3; k++) {
                                // Each corner is read by its index into the shared temp vector,
                                // then transformed in place when the mesh had a local transform.
                                positions.get(indices[k], temp);

                                if (localTransform != null) {
                                    localTransform.multiply(temp, temp);
                                }

                                geometryBuilder.setVertex(k, temp.x, temp.y, temp.z);
                            }

                            // The returned indices are copied into physicVert at once, before the
                            // next face sets new vertices.
                            int[] geometryFaces = geometryBuilder.storeTriangle();
                            for (int k = 0; k < 3; k++) {
                                physicVert[indices[k]] = geometryFaces[k];
                            }
                        }
                        // Marks the geometry so update copies simulated data into it, with
                        // physicData serving as its index map.
                        vertexData.physic = true;
                        geometry.physicData = physicVert;

                        // The combined body gets normals if even one geometry has them.
                        hasNormals |= vertexData.normals != null;
                    }
                }

                // After every geometry is processed, the builder yields one geometry whose
                // vertices and faces form the whole body.
                GeometryData geometry = geometryBuilder.build();
                VertexData vertexData = geometry.getVertices();

                if (hasNormals) {
                    // A zeroed array sized to the combined vertex count, which becomes the normals
                    // array passed to nUpdate.
                    vertexData.normals = new Vec3Array(vertexData.getNumVertices());
                }

                // Apply extra transformation if provided
                if (transform != null) {
                    // The extra transform goes to the internal model, not to the vertices.
                    // initializeFromModel later reads internalModel.getTransform(), applies any
                    // non-null result to the native body, and then clears it on the model.
                    internalModel.transform(transform);
                }

                // Faces are set last. update waits for positions before it tries setup, and setup
                // waits for faces.
                setPendingPositions(SoftBody.this, vertexData.positions);
                setPendingNormals(SoftBody.this, vertexData.normals);

                setPendingFaces(SoftBody.this, geometry.getFaceData().faces);
            }
        });

        this.loadListener = loadListener;

        // If the model has loaded and the listener has already run, setup happens here; otherwise
        // it happens on the first update after loading.
        initializeFromModel();
    }

    /**
     * Creates the native body within the given soft body world info.
     */
    private static native long nAlloc(long InfoId);
    /**
     * Builds the native nodes and triangles inside the given dynamics world, from packed face and
     * vertex buffers and their counts.
     */
    private static native void nInit(long nativeBody, long nativeWorld,
                                     ByteBuffer faces, int numFaces,
                                     ByteBuffer vertices, int numVertices);
    /**
     * Clears the native back reference before freeing the body, then zeroes the handle so repeated
     * calls do nothing.
     */
    @Override
    public final void destroy()
    {
        if (nativeHandle != 0) {
            nSetUserPointer(nativeHandle, null);
            nDelete(nativeHandle);
            nativeHandle = 0;
        }
    }
    private static native void nDelete(long nativeBody);

    /**
     * One-time native setup. It returns early while the model is not loaded and does nothing once
     * pendingFaces is null. Otherwise it packs the faces and combined positions, calls nInit,
     * clears pendingFaces so setup never repeats, moves any model-level transform onto the native
     * body, and notifies the caller's listener once.
     */
    private final void initializeFromModel()
    {
        Model internalModel;
        // first, make sure the ModelInstance is ready
        if ((internalModel = modelInstance.getInternalModelIfLoaded()) == null) {
            return;
        }

        if (pendingFaces != null) {
            int numFaces = pendingFaces.getNumFaces();
            // The listener sets pendingPositions together with pendingFaces, so positions are
            // present whenever faces are.
            int numVertices = pendingPositions.length;
            // Faces and positions are packed into ByteBuffers, the form nInit takes.
            ByteBuffer nFaces = PhysicWorld.faceBuffer(pendingFaces);
            ByteBuffer nVertices = PhysicWorld.vertex3Buffer(pendingPositions);

            // nInit also needs the dynamics world, which is fetched from the physic world at this
            // point.
            long nativeDynamicWorld = physicWorld.getDynamicsWorldId();

            PhysicWorld.assertNotNull(nativeHandle);
            PhysicWorld.assertNotNull(nativeDynamicWorld);

            nInit(nativeHandle, nativeDynamicWorld, nFaces, numFaces, nVertices, numVertices);
            // Cleared right after nInit so later update calls take the simulation path.
            pendingFaces = null;

            Transform nativeTransform;
            if ((nativeTransform = internalModel.getTransform()) != null) {
                transform(nativeTransform);
            }
            // The model's transform is now held by the native body, so clearing it keeps rendering
            // from applying it a second time on top of the simulated positions.
            internalModel.setTransform(null);

            if (loadListener != null) {
                loadListener.onLoad(this);
                // Dropped after firing so the listener runs at most once.
                loadListener = null;
            }
        }
    }

    public final boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    public final void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
    }

    /**
     * update turns tangent rebuilding on or off; accumulate chooses averaging over faces rather
     * than overwriting per face.
     */
    public final void setUpdateMode(boolean update, boolean accumulate)
    {
        updateTangents = update;
        accumulateTangents = accumulate;
    }

    /**
     * Does nothing until the model is loaded and pendingPositions exists. If native setup is still
     * pending, this call only performs setup and returns, so simulated data is first read on the
     * next call. Otherwise nUpdate is called with the combined arrays, each marked geometry copies
     * its vertices out through its index map, tangents are optionally rebuilt, and the model
     * instance is updated with the given time.
     */
    public final void update(long time)
    {
        Model internalModel;
        if ((internalModel = modelInstance.getInternalModelIfLoaded()) == null || pendingPositions == null) {
            return;
        }

        // The first call after loading only performs setup, because the pending arrays have not
        // been simulated yet.
        if (pendingFaces != null) {
            initializeFromModel();
            return;
        }

        float[] positions = pendingPositions.raw();

        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(positions);
        // Normals are passed as null when the combined body has none.
        nUpdate(nativeHandle, positions, pendingNormals != null ? pendingNormals.raw() : null);

        // copy the simulated vertices back into the meshes
        Array<Mesh> meshes = internalModel.getMeshes(0);
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = meshes.get(i);
            Array<GeometryData> geometries = mesh.getGeometries();

            for (int j = 0; j < geometries.size(); j++) {
                GeometryData geometry = geometries.get(j);

                // Only geometries prepared by the load listener carry both the physic flag and an
                // index map; all others are left untouched.
                int[] physicVert = (int[]) geometry.physicData;
                if (geometry.getVertices().physic && physicVert != null) {
                    VertexData vertexData = geometry.getVertices();
                    Vec3Array positions2 = vertexData.positions;
                    Vec3Array normals = vertexData.normals;
                    Vec3Array tangents = vertexData.tangents;
                    Vec2Array texCoords = vertexData.texCoords;

                    // Normals are copied only when both this geometry and the combined body have
                    // them.
                    boolean hasNormals = normals != null && pendingNormals != null;
                    for (int k = 0; k < physicVert.length; k++) {
                        int offset = physicVert[k];
                        // Copies combined element offset into local element k. For example,
                        // physicVert = {4, 7} gives local vertex 0 the simulated vertex 4 and
                        // local vertex 1 the simulated vertex 7.
                        positions2.set(pendingPositions, offset, k);
                        if (hasNormals)
                            normals.set(pendingNormals, offset, k);
                    }

                    // update the tangents vectors
                    if (updateTangents && tangents != null && texCoords != null) {
                        Faces faces = geometry.getFaceData().faces;
                        if (accumulateTangents) {
                            // Accumulation adds up contributions from every face, so the array
                            // must start at zero; in overwrite mode, old values are simply
                            // replaced face by face.
                            tangents.setZero();
                        }

                        int faceCount = faces.getNumFaces();
                        for (int fIndex = 0; fIndex < faceCount; fIndex++)  {
                            faces.get(fIndex, triangleIndices);

                            int index1 = triangleIndices[0];
                            int index2 = triangleIndices[1];
                            int index3 = triangleIndices[2];

                            // face delta
                            positions2.get(index2, vertexA);
                            positions2.get(index1, vertexB);
                            vertexA.subtract(vertexB);

                            positions2.get(index3, vertexC);
                            positions2.get(index1, vertexD);
                            vertexC.subtract(vertexD);

                            // uv delta
                            texCoords.get(index2, uvA);
                            texCoords.get(index1, uvB);
                            uvA.subtract(uvB);

                            texCoords.get(index3, uvC);
                            texCoords.get(index1, uvD);
                            uvC.subtract(uvD);

                            // determinant of the uv deltas, a zero determinant leaves the tangent unscaled
                            float det0 = uvA.y;
                            float det1 = uvC.y;
                            float det = uvA.x * det1 - det0 * uvC.x;

                            float r = det == 0 ? 1.0F : 1.0F / det;
                            // Computes tangent = (edge1 * dv2 - edge2 * dv1) * r. Example: uvA =
                            // (1, 0) and uvC = (0, 1) give det = 1*1 - 0*0 = 1 and r = 1, so
                            // tangent = edge1*1 - edge2*0 = edge1, the direction in which u grows.
                            tangent.multiply(vertexA, det1);
                            tangent.addScale(tangent, vertexC, -det0);
                            tangent.multiply(r);

                            // The face tangent goes to all three corners; in overwrite mode, the
                            // last face processed that touches a vertex decides its value.
                            for (int y = 0; y < 3; y++) {
                                int index = triangleIndices[y];
                                if (accumulateTangents) {
                                    tangents.add(index, tangent);
                                } else {
                                    tangents.set(index, tangent);
                                }
                            }
                        }

                        if (accumulateTangents) {
                            // normalize the accumulated tangents
                            int len = tangents.length;
                            // Normalizing each sum turns it into an average direction. For
                            // example, (2, 0, 0) + (0, 2, 0) = (2, 2, 0), which becomes about
                            // (0.707, 0.707, 0).
                            for (int y = 0; y < len; y++) {
                                tangents.normalize(y);
                            }
                        }
                    }
                    // Flags the geometry's vertex data as changed once positions, normals and
                    // tangents have been written.
                    geometry.onVerticesChanged(true);
                }
            }
        }
        // Runs on every update that passes the early checks, whether or not any geometry was
        // copied.
        modelInstance.update(time);
    }
    /**
     * update reads these arrays back after the call and uses them as the simulated positions and
     * normals in combined-vertex order.
     */
    private static native void nUpdate(long nativeSoftBody, float[] positions, float normals[]);

    public final ModelInstance getModelInstance()
    {
        return modelInstance;
    }

    /**
     * The base class reaches the soft body through this handle, which is 0 after destroy.
     */
    @Override
    protected final long getCollisionObjectId()
    {
        return nativeHandle;
    }

    /**
     * The soft body's collision geometry comes from the model's triangles, so replacing its shape
     * is rejected.
     */
    @Override
    public void setCollisionShape(CollisionShape shape)
    {
        throw new UnsupportedOperationException();
    }

    //
    // Soft body specific functions
    //

    public void randomizeConstraints()
    {
        // Like the forwards below it, checks the handle before making the native call.
        PhysicWorld.assertNotNull(nativeHandle);
        nRandomizeConstraints(nativeHandle);
    }
    private static native void nRandomizeConstraints(long nativeHandle);

    public void generateBendingConstraints(int distance)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nGenerateBendingConstraints(nativeHandle, distance);
    }
    private static native void nGenerateBendingConstraints(long nativeHandle, int distance);

    public void generateClusters(int maxClusterCount)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nGenerateClusters(nativeHandle, maxClusterCount);
    }
    private static native void nGenerateClusters(long nativeHandle, int maxClusterCount);

    /**
     * Asking to prevent both updates at once is rejected with IllegalArgumentException before any
     * native call; every other combination is forwarded.
     */
    public void setPose(boolean preventPoseUpdate, boolean preventConstraintUpdate)
    {
        if (preventPoseUpdate && preventConstraintUpdate) {
            throw new IllegalArgumentException();
        }
        PhysicWorld.assertNotNull(nativeHandle);
        nSetPose(nativeHandle, preventPoseUpdate, preventConstraintUpdate);
    }
    private static native void nSetPose(long nativeHandle, boolean preventPoseUpdate, boolean preventConstraintUpdate);

    //
    // Properties
    //

    public float getVolume()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetVolume(nativeHandle);
    }
    private static native float nGetVolume(long nativeHandle);

    public float getTotalMass()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetTotalMass(nativeHandle);
    }
    private static native float nGetTotalMass(long nativeHandle);

    public void setTotalMass(float totalMass, boolean fromDensity)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nSetTotalMass(nativeHandle, totalMass, fromDensity);
    }
    private static native void nSetTotalMass(long nativeHandle, float totalMass, boolean fromDensity);

    /**
     * Turns a density into a mass using the current native volume, then forwards it with
     * fromDensity set. For example, volume 2 and density 3 give a total mass of 6.
     */
    public void setTotalDensity(float totalDensity)
    {
        setTotalMass(getVolume() * totalDensity, true);
    }

    /**
     * initializeFromModel also uses this to move the model's transform onto the native body.
     */
    public void transform(Transform transform)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(transform);
        nTransform(nativeHandle, transform);
    }
    private static native void nTransform(long nativeHandle, Transform transform);

    public void addForce(Vec3 force)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(force);
        nAddForce(nativeHandle, force);
    }
    private static native void nAddForce(long nativeHandle, Vec3 force);

    public void addVelocity(Vec3 velocity)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(velocity);
        nAddVelocity(nativeHandle, velocity);
    }
    private static native void nAddVelocity(long nativeHandle, Vec3 velocity);

    public void setVelocity(Vec3 velocity)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(velocity);
        nSetVelocity(nativeHandle, velocity);
    }
    private static native void nSetVelocity(long nativeHandle, Vec3 velocity);

    /**
     * Fills the caller's vector and returns it, so the call allocates nothing.
     */
    public Vec3 getWindVelocity(Vec3 out)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(out);

        nGetWindVelocity(nativeHandle, out);
        return out;
    }
    private static native void nGetWindVelocity(long nativeHandle, Vec3 out);

    public void setWindVelocity(Vec3 velocity)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(velocity);

        nSetWindVelocity(nativeHandle, velocity);
    }
    private static native void nSetWindVelocity(long nativeHandle, Vec3 velocity);

    /**
     * materialIndex is passed straight to native code; no check on it is made here.
     */
    public float getLinearStiffness(int materialIndex)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetMaterialLST(nativeHandle, materialIndex);
    }
    private static native float nGetMaterialLST(long nativeHandle, int materialIndex);

    public void setLinearStiffness(int materialIndex, float linearStiffness)
    {
        // Each material stiffness setter requires a value from 0 to 1, and it checks the range
        // before it checks the handle.
        PhysicWorld.assertRange(linearStiffness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetMaterialLST(nativeHandle, materialIndex, linearStiffness);
    }
    private static native void nSetMaterialLST(long nativeHandle, int materialIndex, float linearStiffness);

    public float getVolumeStiffness(int materialIndex)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetMaterialVST(nativeHandle, materialIndex);
    }
    private static native float nGetMaterialVST(long nativeHandle, int materialIndex);

    public void setVolumeStiffness(int materialIndex, float volumeStiffness)
    {
        PhysicWorld.assertRange(volumeStiffness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetMaterialVST(nativeHandle, materialIndex, volumeStiffness);
    }
    private static native void nSetMaterialVST(long nativeHandle, int materialIndex, float volumeStiffness);

    public float getAngularStiffness(int materialIndex)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetMaterialAST(nativeHandle, materialIndex);
    }
    private static native float nGetMaterialAST(long nativeHandle, int materialIndex);

    /**
     * The value, named linearStiffness here, is forwarded to nSetMaterialAST and must lie from 0
     * to 1.
     */
    public void setAngularStiffness(int materialIndex, float linearStiffness)
    {
        PhysicWorld.assertRange(linearStiffness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetMaterialAST(nativeHandle, materialIndex, linearStiffness);
    }
    private static native void nSetMaterialAST(long nativeHandle, int materialIndex, float linearStiffness);

    public float getVelocityCorrection()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetVelocityCorrection(nativeHandle);
    }
    private static native float nGetVelocityCorrection(long nativeHandle);

    /**
     * No range check is done on this value, unlike most of the setters.
     */
    public void setVelocityCorrection(float correctionFactor)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nSetVelocityCorrection(nativeHandle, correctionFactor);
    }
    private static native void nSetVelocityCorrection(long nativeHandle, float correctionFactor);

    public float getDamping()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetDamping(nativeHandle);
    }
    private static native float nGetDamping(long nativeHandle);

    public void setDamping(float damping)
    {
        // Damping must lie from 0 to 1.
        PhysicWorld.assertRange(damping, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetDamping(nativeHandle, damping);
    }
    private static native void nSetDamping(long nativeHandle, float damping);

    public float getDrag()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetDrag(nativeHandle);
    }
    private static native float nGetDrag(long nativeHandle);

    public void setDrag(float drag)
    {
        // Any value from 0 to Float.MAX_VALUE passes the check; negative values are rejected.
        PhysicWorld.assertRange(drag, 0, Float.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetDrag(nativeHandle, drag);
    }
    private static native void nSetDrag(long Handle, float Drag);

    public float getLift()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetLift(nativeHandle);
    }
    private static native float nGetLift(long nativeHandle);

    public void setLift(float lift)
    {
        // Accepts the same range as drag: 0 up to Float.MAX_VALUE.
        PhysicWorld.assertRange(lift, 0, Float.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetLift(nativeHandle, lift);
    }
    private static native void nSetLift(long nativeHandle, float lift);

    public float getPressure()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetPressure(nativeHandle);
    }
    private static native float nGetPressure(long nativeHandle);

    /**
     * The pressure is forwarded without a range check, so negative values reach native code.
     */
    public void setPressure(float pressure)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nSetPressure(nativeHandle, pressure);
    }
    private static native void nSetPressure(long nativeHandle, float pressure);

    public float getVolumeConversation()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetVolumeConversation(nativeHandle);
    }
    private static native float nGetVolumeConversation(long nativeHandle);

    public void setVolumeConversation(float conservation)
    {
        // Must be non-negative.
        PhysicWorld.assertRange(conservation, 0, Float.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetVolumeConversation(nativeHandle, conservation);
    }
    private static native void nSetVolumeConversation(long nativeHandle, float conservation);

    public float getDynamicFriction()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetDynamicFriction(nativeHandle);
    }
    private static native float nGetDynamicFriction(long nativeHandle);

    public void setDynamicFriction(float friction)
    {
        // Friction must lie from 0 to 1.
        PhysicWorld.assertRange(friction, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetDynamicFriction(nativeHandle, friction);
    }
    private static native void nSetDynamicFriction(long nativeHandle, float friction);

    public float getPoseMatching()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetPoseMatching(nativeHandle);
    }
    private static native float nGetPoseMatching(long nativeHandle);

    public void setPoseMatching(float poseMatching)
    {
        // Must lie from 0 to 1.
        PhysicWorld.assertRange(poseMatching, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetPoseMatching(nativeHandle, poseMatching);
    }
    private static native void nSetPoseMatching(long nativeHandle, float poseMatching);

    public float getRigidContactHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetRigidContactHardness(nativeHandle);
    }
    private static native float nGetRigidContactHardness(long nativeHandle);

    public void setRigidContactHardness(float hardness)
    {
        // The three contact hardness setters and the anchor hardness setter all require 0 to 1.
        PhysicWorld.assertRange(hardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetRigidContactHardness(nativeHandle, hardness);
    }
    private static native void nSetRigidContactHardness(long nativeHandle, float hardness);

    public float getKineticContactHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetKineticContactHardness(nativeHandle);
    }
    private static native float nGetKineticContactHardness(long nativeHandle);

    public void setKineticContactHardness(float hardness)
    {
        PhysicWorld.assertRange(hardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetKineticContactHardness(nativeHandle, hardness);
    }
    private static native void nSetKineticContactHardness(long nativeHandle, float hardness);

    public float getSoftContactHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftContactHardness(nativeHandle);
    }
    private static native float nGetSoftContactHardness(long nativeHandle);

    public void setSoftContactHardness(float hardness)
    {
        PhysicWorld.assertRange(hardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftContactHardness(nativeHandle, hardness);
    }
    private static native void nSetSoftContactHardness(long nativeHandle, float hardness);

    public float getAnchorHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetAnchorHardness(nativeHandle);
    }
    private static native float nGetAnchorHardness(long nativeHandle);

    public void setAnchorHardness(float anchorHardness)
    {
        PhysicWorld.assertRange(anchorHardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetAnchorHardness(nativeHandle, anchorHardness);
    }
    private static native void nSetAnchorHardness(long nativeHandle, float anchorHardness);

    public int getNumSolverVelocityIterations()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetNumSolverVelocityIterations(nativeHandle);
    }
    private static native int nGetNumSolverVelocityIterations(long nativeHandle);

    public void setNumSolverVelocityIterations(int velocityIterations)
    {
        // Solver iteration counts must be non-negative; the same check applies to the position,
        // drift and cluster counts.
        PhysicWorld.assertRange(velocityIterations, 0, Integer.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetNumSolverVelocityIterations(nativeHandle, velocityIterations);
    }
    private static native void nSetNumSolverVelocityIterations(long nativeHandle, int velocityIterations);

    public int getNumSolverPositionIterations()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetNumSolverPositionIterations(nativeHandle);
    }
    private static native int nGetNumSolverPositionIterations(long nativeHandle);

    public void setNumSolverPositionIterations(int positionIterations)
    {
        PhysicWorld.assertRange(positionIterations, 0, Integer.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetNumSolverPositionIterations(nativeHandle, positionIterations);
    }
    private static native void nSetNumSolverPositionIterations(long nativeHandle, int positionIterations);

    public int getNumSolverDriftIterations()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetNumSolverDriftIterations(nativeHandle);
    }
    private static native int nGetNumSolverDriftIterations(long nativeHandle);

    public void setNumSolverDriftIterations(int driftIterations)
    {
        PhysicWorld.assertRange(driftIterations, 0, Integer.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetNumSolverDriftIterations(nativeHandle, driftIterations);
    }
    private static native void nSetNumSolverDriftIterations(long nativeHandle, int driftIterations);

    public int getNumSolverClusterIterations()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetNumSolverClusterIterations(nativeHandle);
    }
    private static native int nGetNumSolverClusterIterations(long nativeHandle);

    public void setNumSolverClusterIterations(int clusterIterations)
    {
        PhysicWorld.assertRange(clusterIterations, 0, Integer.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetNumSolverClusterIterations(nativeHandle, clusterIterations);
    }
    private static native void nSetNumSolverClusterIterations(long nativeHandle, int clusterIterations);

    public float getSoftRigidClusterHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftRigidClusterHardness(nativeHandle);
    }
    private static native float nGetSoftRigidClusterHardness(long nativeHandle);

    public void setSoftRigidClusterHardness(float clusterHardness)
    {
        // The cluster hardness and impulse split setters below all require values from 0 to 1.
        PhysicWorld.assertRange(clusterHardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftRigidClusterHardness(nativeHandle, clusterHardness);
    }
    private static native void nSetSoftRigidClusterHardness(long nativeHandle, float clusterHardness);

    public float getSoftKineticClusterHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftKineticClusterHardness(nativeHandle);
    }
    private static native float nGetSoftKineticClusterHardness(long nativeHandle);

    public void setSoftKineticClusterHardness(float clusterHardness)
    {
        PhysicWorld.assertRange(clusterHardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftKineticClusterHardness(nativeHandle, clusterHardness);
    }
    private static native void nSetSoftKineticClusterHardness(long nativeHandle, float clusterHardness);

    public float getSoftSoftClusterHardness()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftSoftClusterHardness(nativeHandle);
    }
    private static native float nGetSoftSoftClusterHardness(long nativeHandle);

    public void setSoftSoftClusterHardness(float clusterHardness)
    {
        PhysicWorld.assertRange(clusterHardness, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftSoftClusterHardness(nativeHandle, clusterHardness);
    }
    private static native void nSetSoftSoftClusterHardness(long nativeHandle, float clusterHardness);

    public float getSoftRigidClusterImpulseSplit()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftRigidClusterImpulseSplit(nativeHandle);
    }
    private static native float nGetSoftRigidClusterImpulseSplit(long nativeHandle);

    public void setSoftRigidClusterImpulseSplit(float impulseSplit)
    {
        PhysicWorld.assertRange(impulseSplit, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftRigidClusterImpulseSplit(nativeHandle, impulseSplit);
    }
    private static native void nSetSoftRigidClusterImpulseSplit(long nativeHandle, float impulseSplit);

    public float getSoftKineticClusterImpulseSplit()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftKineticClusterImpulseSplit(nativeHandle);
    }
    private static native float nGetSoftKineticClusterImpulseSplit(long nativeHandle);

    public void setSoftKineticClusterImpulseSplit(float impulseSplit)
    {
        PhysicWorld.assertRange(impulseSplit, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftKineticClusterImpulseSplit(nativeHandle, impulseSplit);
    }
    private static native void nSetSoftKineticClusterImpulseSplit(long nativeHandle, float impulseSplit);

    public float getSoftSoftClusterImpulseSplit()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetSoftSoftClusterImpulseSplit(nativeHandle);
    }
    private static native float nGetSoftSoftClusterImpulseSplit(long nativeHandle);

    public void setSoftSoftClusterImpulseSplit(float impulseSplit)
    {
        PhysicWorld.assertRange(impulseSplit, 0, 1);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetSoftSoftClusterImpulseSplit(nativeHandle, impulseSplit);
    }
    private static native void nSetSoftSoftClusterImpulseSplit(long nativeHandle, float impulseSplit);

    public int getCollisionInteractionFlags()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetCollisionInteractionFlags(nativeHandle);
    }
    private static native int nGetCollisionInteractionFlags(long nativeHandle);

    /**
     * The flags are forwarded without any mask check.
     */
    public void setCollisionInteractionFlags(int collisionInteractionFlags)
    {
        PhysicWorld.assertNotNull(nativeHandle);
        nSetCollisionInteractionFlags(nativeHandle, collisionInteractionFlags);
    }
    private static native void nSetCollisionInteractionFlags(long nativeHandle, int collisionInteractionFlags);

    public float getTimeScale()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetTimeScale(nativeHandle);
    }
    private static native float nGetTimeScale(long nativeHandle);

    public void setTimeScale(float timeScale)
    {
        // Must be non-negative.
        PhysicWorld.assertRange(timeScale, 0, Float.MAX_VALUE);
        PhysicWorld.assertNotNull(nativeHandle);
        nSetTimeScale(nativeHandle, timeScale);
    }
    private static native void nSetTimeScale(long nativeHandle, float timeScale);

    public float getMaxVolumeRatio()
    {
        PhysicWorld.assertNotNull(nativeHandle);
        return nGetMaxVolumeRatio(nativeHandle);
    }
    private static native float nGetMaxVolumeRatio(long nativeHandle);

    public void setMaxVolumeRatio(float maxVolumeRatio)
    {
        // The ratio is forwarded without a range check.
        PhysicWorld.assertNotNull(nativeHandle);
        nSetMaxVolumeRatio(nativeHandle, maxVolumeRatio);
    }
    private static native void nSetMaxVolumeRatio(long nativeHandle, float maxVolumeRatio);


    /**
     * Passes the node index, the rigid body's native handle, the pivot, the collision flag and the
     * influence to native code, after checking this handle, the body handle and the pivot.
     */
    public void appendAnchor(int nodeIndex, RigidBody body,
                             Vec3 localPivot, boolean disableCollisionBetweenLinkedBodies,
                             float influence)
    {
        long rigidBodyid = body.getCollisionObjectId();
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(rigidBodyid);
        PhysicWorld.assertNotNull(localPivot);
        nAppendAnchor(nativeHandle, nodeIndex, rigidBodyid, localPivot,
                      disableCollisionBetweenLinkedBodies, influence);
    }
    private static native void nAppendAnchor(long nativeSoftBody, int nodeIndex, long nativeBody,
                                             Vec3 localPivot, boolean disableCollisionBetweenLinkedBodies,
                                             float influence);

    /**
     * other's handle is read from its field and checked in the same way as this body's before the
     * native call.
     */
    public void appendLinearJoint(Vec3 position, float massA, float massB, float rigidity, SoftBody other)
    {
        long nativeOther = other.nativeHandle;
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(position);
        PhysicWorld.assertNotNull(nativeOther);
        nAppendLinearJoint(nativeHandle, position, massA, massB, rigidity, nativeOther);
    }
    private static native void nAppendLinearJoint(long nativeHandle, Vec3 position, float massA, float massB,
                                                  float rigidity, long nativeOther);

    /**
     * Same checks as appendLinearJoint, forwarded to the angular native call.
     */
    public void appendAngularJoint(Vec3 position, float massA, float massB, float rigidity, SoftBody other)
    {
        long nativeOther = other.nativeHandle;
        PhysicWorld.assertNotNull(nativeHandle);
        PhysicWorld.assertNotNull(position);
        PhysicWorld.assertNotNull(nativeOther);
        nAppendAngularJoint(nativeHandle, position, massA, massB, rigidity, nativeOther);
    }
    private static native void nAppendAngularJoint(long nativeHandle, Vec3 position, float massA, float massB,
                                                   float rigidity, long nativeOther);
    /**
     * Set by the model load listener; the native body is initialized from these once the model is loaded.
     */
    public static void setPendingPositions(SoftBody softBody, Vec3Array pendingPositions)
    {
        // update does nothing at all, setup included, until this is non-null.
        softBody.pendingPositions = pendingPositions;
    }

    /**
     * @see #setPendingPositions(SoftBody, Vec3Array)
     */
    public static void setPendingNormals(SoftBody softBody, Vec3Array pendingNormals)
    {
        softBody.pendingNormals = pendingNormals;
    }

    /**
     * @see #setPendingPositions(SoftBody, Vec3Array)
     */
    public static void setPendingFaces(SoftBody softBody, Faces pendingFaces)
    {
        // A non-null value here makes the next update run initializeFromModel, and with it nInit,
        // again.
        softBody.pendingFaces = pendingFaces;
    }

    /**
     * RVSmask 0x000f covers the low four bits and contains SDF_RS (bit 0) and CL_RS (bit 1).
     */
    public static final int RVSmask = 0x000f;
    public static final int SDF_RS = 0x0001;
    public static final int CL_RS = 0x0002;

    /**
     * SVSmask 0x0030 covers bits 4 and 5 and contains VF_SS and CL_SS.
     */
    public static final int SVSmask = 0x0030;
    public static final int VF_SS = 0x0010;
    public static final int CL_SS = 0x0020;

    /**
     * Bit 6, outside both masks.
     */
    public static final int CL_SELF = 0x0040;
}
