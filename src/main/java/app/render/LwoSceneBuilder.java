/*
 * Turns parsed layer data into a Model. read first builds a skeleton from bone polygons, with
 * optional keyframes from a matching animation group. It then links layers into parent/child
 * trees, registers each surface material with its textures, builds one mesh tree per root layer
 * and finally shortens material names. Material registration fills projectionMaps and
 * smoothAngles, keyed by the new material's index, and buildLayerMesh reads both when it groups
 * faces and generates projected texture coordinates. buildSkeleton fills bones, whose joint
 * indices copyKeysFrom, offsetChildJoints, alignBones and the skinning pass in buildLayerMesh all
 * use. Polygon tag values resolve to strings through surfaceNames, and materials are matched by
 * those full names before the last step strips their path prefix.
 */
package app.render;

import app.render.LwoData.BoneEntry;
import app.render.LwoData.BoneNode;
import app.render.LwoData.IndexWeight;
import app.render.LwoData.IntPair;
import app.render.LwoData.NamedValue;
import app.render.LwoData.PointTag;
import app.render.LwoData.PointWeights;
import app.render.LwoData.Polygon;
import app.render.LwoData.PolygonTagType;
import app.render.LwoData.Layer;
import app.render.LwoData.SurfaceMaterial;
import app.render.LwoData.Tag;
import app.render.LwoData.TextureProjection;
import app.render.LwoData.VertexMap;
import app.render.LwoData.VmadType;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceStorage;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * layers and surfaceNames are filled before read is called. read then changes the layers
 * themselves (children lists, refIndex) as well as the given model.
 */
public final class LwoSceneBuilder {

    /**
     * Name used to pick the animation group that belongs to this object.
     */
    private final String fileName;
    private Model model;
    private ModelReaderSettings settings;
    private Skeleton skeleton;
    /**
     * Texture projection chosen for each material, keyed by the material's index in the model;
     * read when generating planar or cylindrical texture coordinates.
     */
    private final HashMap<Integer, TextureProjection> projectionMaps = new HashMap<Integer, TextureProjection>();
    /**
     * Value taken from each surface's transparency field and handed to the face storage as that
     * material index's smoothing angle.
     */
    private final HashMap<Integer, Float> smoothAngles = new HashMap<Integer, Float>();

    LwoSceneBuilder(String fileName) {
        this.fileName = fileName;
        layers = new Array<Layer>();
    }

    /**
     * Holds every parsed layer until read runs; afterwards it holds only the root layers, and the
     * rest are reachable through their children lists.
     */
    Array<Layer> layers;
    /**
     * String table that polygon tag values index into; it supplies surface, bone and weight-map
     * names, so it must be set before read.
     */
    Array<String> surfaceNames;
    /**
     * Stays null unless buildSkeleton finds at least one bone polygon point; buildLayerMesh treats
     * a non-null list as the signal to emit skin data.
     */
    private Array<BoneEntry> bones;
    
    /**
     * The order of steps matters. The skeleton is built while this.layers still holds every layer.
     * Materials are registered before meshes so that polygon surfaces can be matched by name.
     * Names are shortened only after all meshes are built.
     */
    public final void read(LwoAnimation.Skeleton skel, Model model, ModelReaderSettings settings) throws IOException {

        this.model = model;
        this.settings = settings;

        this.skeleton = buildSkeleton(skel);

        Array<Layer> alllayers = this.layers;
        
        // Copy from which attached layers are removed, leaving only the roots.
        Array<Layer> bindlayers = this.layers.clone();
        
        // attach every layer to the layer its parent index refers to
        for (Layer l : alllayers) {
            Layer layer = l;
            if (layer.refIndex == -1){
                continue;
            }
            
            boolean bfound = false;
            
            for (Layer allLayer : alllayers) {
                Layer other = allLayer;
                // A layer that refers to itself or to an index no layer has finds no parent here,
                // so it becomes a root with refIndex reset to -1.
                if (layer == other || layer.refIndex != other.index){
                    continue;
                }
                other.children.add(layer);
                bindlayers.remove(layer);
                bfound = true;
                break;
            }
            if (!bfound){
                layer.refIndex = -1;
            }
        }

        // A new array is built because alllayers is the same array object that is cleared below.
        this.layers = new Array<Layer>(bindlayers.size());
        
        for (Layer l :bindlayers){
            this.layers.add(l);
        }

        alllayers.clear();
        bindlayers.clear();

        for (Layer layer : this.layers) {
            for (SurfaceMaterial surface : layer.materials) {
                // The first texture with a projection order from 0 to 3 becomes the material's
                // projection.
                TextureProjection projection = null;

                MaterialStandard mat = surface.material;
    
                MapList maps = mat.getSurfaceDefault().getMapList();
    
                for (TextureProjection tex : surface.layers) {
                    Tag textureTag = null;
    
                    // Only the first tag whose index equals the texture channel is looked at; if
                    // that tag has no name, the texture is skipped.
                    for (Tag t : layer.tags) 
                    {    
                        if (t.index != tex.channel) 
                        {
                            continue;
                        }
    
                        if (t.tagName != null){
                            textureTag = t;
                        }
    
                        break;
                    }

                    if (textureTag == null) {
                        continue;
                    }

                    Map map = tex.texture;

                    // settings.textureName maps the tag's path to the name under which the asset
                    // is requested.
                    map.setTexture(model.assets, settings.textureName(textureTag.tagName));
                    maps.put(map);

                    // a height map without a normal map gets one: a "_n" texture next to a "_h" one, else a generated one
                    if (map.type == Map.MapType.Height && maps.get(Map.MapType.Normal) == null) 
                    {
                        Tag normalTextureTag = null;
                        String heightPath = textureTag.tagName;
                        String extension = (new Stream(heightPath)).getExtension();
                        
                        // Example: for a tag "rock_h.png", the extension "png" is cut off, leaving
                        // "rock_h". That ends in "_h", so a tag named exactly "rock_n.png" is
                        // searched for.
                        if (extension.length() > 0) {
                            heightPath = heightPath.substring(0, heightPath.length() - extension.length() - 1);
                            if (heightPath.endsWith("_h")) {
                                String normalPath = heightPath.substring(0, heightPath.length() - 2) + "_n" + '.' + extension;
                                for (Tag t : layer.tags) {
                                    if (t.tagName != null && t.tagName.equals(normalPath)) {
                                        normalTextureTag = t;
                                        break;
                                    }
                                }
                            }
                        }
                        // The normal map starts as a copy of the height map so it keeps the map's
                        // other settings, and only its type is changed.
                        Map normalMap = map.clone();
                        normalMap.type = Map.MapType.Normal;
                        if (normalTextureTag != null) 
                        {
                            normalMap.setTexture(model.assets, settings.textureName(normalTextureTag.tagName));
                        } 
                        else 
                        {
                            // Without a matching tag, the height texture's name with a "#DOT3#"
                            // suffix is requested instead.
                            normalMap.setTexture(model.assets, settings.textureName(map.getTextureName() + "#DOT3#"));
                        }
                        maps.put(normalMap);
                    }

                    // Orders 0 to 3 qualify here, though buildLayerMesh generates coordinates only
                    // for orders 0 and 1.
                    if (projection == null && tex.order >= 0 && tex.order <= 3) {
                        projection = tex;
                    }
                }

                if (projection != null) {
                    // getNumMaterials() is read before addMaterial, so the key is the index the
                    // material is about to get.
                    projectionMaps.put(model.getNumMaterials(), projection);
                }

                smoothAngles.put(model.getNumMaterials(), surface.transparency);
                model.addMaterial(mat);
            }
        }
  
        for (Layer surface : this.layers) {
            Layer layer = surface;
            Mesh mesh = buildMeshTree(layer);
            if (mesh != null) {
                model.getMeshes().add(mesh);
            }
        }
  
        for (int i = 0; i < model.getNumMaterials(); i++) {
            MaterialStandard mat = model.getMaterial(i);
  
            // Strips any folder part, so "textures/wood" becomes "wood"; a slash at position 0 is
            // left in place. This runs after the meshes exist because findMaterialIndex compared
            // the full names.
            int slashIndex = mat.getName().lastIndexOf("/");
            if (slashIndex > 0) {
                mat.setName(mat.getName().substring(slashIndex + 1));
            }
        }
    }

    /**
     * Returns null when skel is null or no layer has bone polygons. Otherwise it creates the bind
     * pose from the bone polygon points, registers it and any keyframed motion on the model, and
     * leaves bones filled for the later skinning pass.
     */
    private Skeleton buildSkeleton(LwoAnimation.Skeleton skel) throws IOException {
        if (skel == null) {
            return null;
        }

        LwoAnimation.BoneGroup group;

        // When no group matches the file name and groups exist, a group found under ".lwo" is used
        // instead.
        if ((group = skel.findGroup(this.fileName)) == null && !skel.groups.isEmpty()) {
            group = skel.findGroup(".lwo");
        }

        // Makes one node per distinct point index used by any bone polygon. Nodes are keyed only
        // by that index, so the first layer that uses an index supplies its position. Nodes are
        // named by creation order: "0", "1", and so on.
        HashMap<Integer, BoneNode> nodeMap = new HashMap<Integer, BoneNode>();

        for (Layer surf : this.layers) {
            for (PointTag t : surf.blocks) {
                if (t.type != PolygonTagType.BONE) {
                    continue;
                }

                for (Polygon p : t.polygons) {
                    for (int j = 0; j < p.vertices.length; j++) {
                        int bi = p.vertices[j];
                        if (!nodeMap.containsKey(bi)) {
                            Vec3 pos = surf.maps.points.value.get(bi, new Vec3());
                            nodeMap.put(bi, new BoneNode(Integer.toString(nodeMap.size()), pos));
                        }
                    }
                }
            }
        }

        if (nodeMap.isEmpty()) {
            return null;
        }
            
        LwoData.BoneEntry be;
        this.bones = new Array<BoneEntry>();

        for (Layer surf : this.layers) 
        {
            for (PointTag t : surf.blocks) 
            {
                if (t.type != PolygonTagType.BONE) 
                {
                    continue;
                }

                // The first BONE, BNWT and BNUP maps of the tag give, per polygon, the bone name,
                // the weight-map name and the up-vector string.
                PointWeights tempWeights = null;

                for (PointWeights w : t.weights) 
                {
                    if (w.type != VmadType.BONE) {
                        continue;
                    }

                    tempWeights = w;
                    break;
                }

                PointWeights weightMapName = null;

                for (PointWeights w : t.weights) 
                {
                    if (w.type != VmadType.BNWT) {
                        continue;
                    }

                    weightMapName = w;
                    break;
                }

                PointWeights boneUp = null;

                for (PointWeights w : t.weights) 
                {
                    if (w.type != VmadType.BNUP) {
                        continue;
                    }

                    boneUp = w;
                    break;
                }

                for (int i = 0; i < t.polygons.size(); i++) 
                {
                    Polygon p = t.polygons.get(i);

                    String boneName = getSurfaceName(tempWeights, i);
                    String weightMapKey = getSurfaceName(weightMapName, i);
                    String upvec = getSurfaceName(boneUp, i);

                    NamedValue weightMap = findWeightMap(surf, weightMapKey);
                    // the parsed up vector is not used
                    try 
                    {
                        LwsSceneReader.parseVec3(upvec);
                    } 
                    catch (Exception e) 
                    {
                    }

                    // If a bone's name entry is already in bones, the first polygon's data is
                    // kept.
                    boolean exist = false;
                    for (LwoData.BoneEntry e : bones) 
                    {
                        if (e.name == boneName) {
                            exist = true;
                            break;
                        }
                    }

                    if (exist){
                        continue;
                    }

                    // A bone polygon's first point is the bone node, and its second point, if any,
                    // becomes that node's child (rootBone). The exception fires only when the
                    // first point has no node.
                    BoneNode bone = nodeMap.get(p.vertices[0]);
                    BoneNode rootBone = (p.vertices.length < 2 ? null : nodeMap.get(p.vertices[1]));

                    if (rootBone != null) 
                    {
                        rootBone.parent = bone;
                        if (rootBone.parent == null) 
                        {
                            throw new IOException("Unexpected error: Joint not found.");
                        }
                    }

                    be = new LwoData.BoneEntry();
                    be.name = boneName;
                    // index is the entry's position in bones. It also picks an animated bone by
                    // position when none matches by name.
                    be.index = this.bones.size();
                    be.bone = bone;
                    be.rootBone =rootBone;
                    be.weights = weightMap;

                    if (group != null) 
                    {
                        LwoAnimation.Bone abone;
                        if ((abone = group.findBone(be.name)) == null) 
                        {
                            abone = group.bones.get(be.index);
                        }
                        if (abone != null) 
                        {
                            be.animation = abone;
                            // Without a named weight map, the animated bone's parentName is tried
                            // as a weight-map name.
                            if (be.weights == null) 
                            {
                                be.weights = findWeightMap(surf, abone.parentName);
                            }
                        }
                    }

                    this.bones.add(be);
                }
            }
        }
        
        // Joint order follows HashMap iteration over nodeMap, not point order; parents are then
        // resolved by looking up each parent's joint in this array.
        JointMotion bp = new JointMotion("bind-pose", new Joint[nodeMap.size()]);

        int i = 0;
        for (BoneNode bone : nodeMap.values()) 
        {
            bp.joints[i++] = bone.joint;
        }

        for (BoneNode bone : nodeMap.values()) 
        {
            if (bone.parent != null) 
            {
                bone.joint.setParent(bp.indexOf(bone.parent.joint));
            }
        }

        Skeleton skel2 = new Skeleton(bp);
        model.skeleton = skel2;
        model.addAnimationBindPose();
        skel2.sort();

        for (LwoData.BoneEntry e : this.bones) 
        {
            // parentIndex is the joint of the bone's own node, and skinIndex is that of its child
            // node, or -1 without one. Skinning uses parentIndex as the joint id.
            e.parentIndex = bp.indexOf(e.bone.joint);
            e.skinIndex = (e.rootBone != null ? bp.indexOf(e.rootBone.joint) : -1);
        }

        int boneCount = bp.joints.length;
        // Counts the frames after the pose frames, plus one: with tagCount 10 and poseCount 3 this
        // is 8. Keys are copied starting at frame poseCount.
        int animFrameCount = skel.tagCount - skel.poseCount + 1;

        if (boneCount > 0 && animFrameCount > 0 && group != null) 
        {
            // Keyframes are built on a copy of the bind-pose hierarchy, in absolute space, in this
            // order: copy keys, give child joints offset keys, then align bind-pose rotations in
            // two passes (bone joints first, then child joints too).
            JointMotion anim = bp.duplicateHierarchy(this.settings.getDefaultSkinAnimName());
            copyKeysFrom(anim.joints, skel.poseCount);
            offsetChildJoints(anim.joints);
            alignBones(bp.joints, anim.joints, false);
            alignBones(bp.joints, anim.joints, true);

            TreeSet<Float> keyTimes = new TreeSet<Float>();
            anim.listKeyTimes(keyTimes);

            // Example: key times {0, 1, 2, 3} give start 0, end 3 and loopTime 2, so the loop
            // starts at 0 and lasts 1. A single time gives a loop duration of 0.
            float[] timeStamps = MathFunc.timeSetToArray(keyTimes);
            float startTime = timeStamps[0];
            float endTime = timeStamps[timeStamps.length - 1];
            float loopTime = (timeStamps.length > 1 ? timeStamps[timeStamps.length - 2] : startTime);

            Animation ac = new Animation();
            ac.start = startTime;
            ac.end = endTime;
            ac.loop = ac.start;
            ac.loopDuration = ac.end - loopTime;
            model.addAnimation(ac, anim);
        }

        // The bind pose and every motion were filled with absolute transforms, so each is
        // converted to parent-relative before the bind matrices are made.
        skel2.getBindPose().absoluteToRelative();

        for (int a = 0; a < skel2.getNumMotions(); a++) 
        {
            skel2.getMotion(a).absoluteToRelative();
        }

        skel2.makeBindPoseMatrices();

        int animCount = model.getNumAnimations();
        if (animCount > 0) 
        {
            // With more than one animation, index 1 is chosen, which skips the entry added by
            // addAnimationBindPose when the model had no animations before.
            int animIndex = (animCount > 1 ? 1 : 0);
            Animation ac = model.getAnimation(animIndex);
            model.getAnimationContext().setAnimation(ac);
        }

        return skel2;
    }

    /**
     * For each joint, the first bone entry whose parentIndex is that joint supplies clones of its
     * animated keys, from startFrame to the end. Joints with no such entry get no keys here, and
     * cloning leaves the animation's own keys unchanged.
     */
    private void copyKeysFrom(Joint[] joints, int startFrame) {
        for (int i = 0; i < joints.length; i++) {
            Joint joint = joints[i];

            BoneEntry entry = null;
            for (BoneEntry temp : this.bones) {
                int parentIndex = temp.getParentIndex();
                if (parentIndex == i) {
                    entry = temp;
                    break;
                }
            }

            if (entry != null) 
            {
                LwoAnimation.Bone bone = entry.animation;
                int timeSize = bone.result.size();
                for (int k = startFrame; k < timeSize; k++) 
                {
                    KeyData key = bone.result.getIndex(k);
                    KeyData key2 = key.clone();
                    joint.keys.insert(key2);
                }
            }
        }
    }

    // gives joints without keys the keys of their bone, moved back along the bone's rest length
    private void offsetChildJoints(Joint[] joints) {
        for (BoneEntry b : this.bones) 
        {
            // Example: with restLength 2 and a key whose transform is the identity moved to
            // (1,0,0), tv becomes (1,0,-2), the point two units back along the bone's local Z.
            float offset = -b.animation.restLength;
            int jointIndex = b.getParentIndex();
            int rootIndex = b.getSkinIndex();
            if (rootIndex >= 0) 
            {
                Vec3 tv = new Vec3();
                Joint jSt = joints[jointIndex];
                Joint jTarg = joints[rootIndex];
                int toNum = jSt.keys.size();
                int fromNum = jTarg.keys.size();
                // Only a child joint with no keys yet is filled, so when several bones share a
                // child, the first of them in bones supplies its keys.
                if (fromNum == 0) 
                {
                    for (int k = 0; k < toNum; k++) 
                    {
                        KeyData key = jSt.keys.getIndex(k);

                        tv.set(0, 0, offset);
                        ((Transform) key.value).multiply(tv, tv);

                        KeyData kclone = key.clone();
                        Transform t2 = (Transform) kclone.value;
                        t2.setPosition(tv);
                        jTarg.keys.insert(kclone);
                    }
                }
            }
        }
    }

    /**
     * For each bone with a child, turns the animated first-key rotation so its local Z axis points
     * along the bind-pose direction from the child node to the bone node. The result becomes the
     * bind-pose rotation wherever the bind pose has none yet. joint2 is the bind pose and joint1
     * the animated copy; inv also fills the child joint.
     */
    private void alignBones(Joint[] joint2, Joint[] joint1, boolean inv) {
        Joint fromJoint;
        Transform fromT;
        Transform toT;

        Vec3 worldPos = new Vec3();
        Vec3 fromBonePos = new Vec3();
        Vec3 axis = new Vec3();
        Quat newRot = new Quat();
        Quat saveRot= new Quat();

        Vec3 pos1 = new Vec3();
        Vec3 pos2 = new Vec3();

        for (BoneEntry b : this.bones) 
        {
            int jointIndex = b.getParentIndex();
            int rootIndex = b.getSkinIndex();
            fromJoint = joint1[jointIndex];
            toT = fromJoint.keys.getValueAt(0);
            fromJoint = joint2[jointIndex];
            fromT = fromJoint.keys.getValueAt(0);
            fromT.getPosition(pos1);
            // worldPos is the animated bone's Z axis after its first-key rotation.
            toT.rotate(worldPos, Vec3.AXIS_Z);

            if (rootIndex >= 0) 
            {
                fromJoint = joint2[rootIndex];
                fromT = fromJoint.keys.getValueAt(0);
                fromT.getPosition(pos2);

                // pos2 minus pos1 is negated and normalized, so dir points from the child node to
                // the bone node.
                fromBonePos.subtract(pos2, pos1);
                final Vec3 dir = fromBonePos;
                dir.multiply(-1.0F);
                dir.normalize();
                axis.cross(worldPos, dir);

                // The angle from worldPos to dir, measured around their cross product. It is zero
                // when the two already agree, and the saved rotation is then kept unchanged.
                float angle = worldPos.angleOriented(dir, axis);

                toT.getRotation(saveRot);

                if (angle != 0.0F) 
                {
                    newRot.setAxisAngle(axis, angle);
                    // The alignment rotation is applied on top of the animated rotation.
                    newRot.multiply(newRot, saveRot);
                } 
                else 
                {
                    newRot.set(saveRot);
                }

                fromT = joint2[jointIndex].keys.getValueAt(0);
                // Joints that already have a rotation keep it, so the second pass, run with inv,
                // only fills joints still without one, such as child joints.
                if (!fromT.hasRotation()) 
                {
                    fromT.setRotation(newRot);
                    joint2[jointIndex].keys.setValueAt(0, fromT);
                }

                if (inv && rootIndex >= 0) 
                {
                    fromT = joint2[rootIndex].keys.getValueAt(0);
                    if (!fromT.hasRotation()) 
                    {
                        fromT.setRotation(newRot);
                        joint2[rootIndex].keys.setValueAt(0, fromT);
                    }
                }
            }
        }
    }

    /**
     * Returns the first float map of the layer with exactly this name, or null for a null name or
     * no match.
     */
    private static NamedValue<Float[]> findWeightMap(Layer surface, String weightMapName) {
        if (weightMapName == null) {
            return null;
        }

        for (NamedValue<Float[]> e : surface.maps.floatMaps) 
        {
            if (e.name.equals(weightMapName)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Builds a root layer's mesh and, recursively, its children's meshes. Returns null when
     * neither the mesh nor any descendant produced geometry, so read adds nothing for it.
     */
    private Mesh buildMeshTree(Layer surface) throws IOException {
        
        Mesh mesh = buildLayerMesh(surface);

        for (Layer child : surface.children) {
            addChildMesh(child, mesh);
        }

        return (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0 ? mesh : null);
    }

    /**
     * Same as buildMeshTree but for a nested layer: an empty subtree is dropped instead of being
     * attached to parentMesh.
     */
    private void addChildMesh(Layer surface, Mesh parentMesh) throws IOException {
    
        Mesh mesh = buildLayerMesh(surface);

        for (Layer child : surface.children) {
            addChildMesh(child, mesh);
        }

        if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0) {
            parentMesh.addChild(mesh);
        }
    }

    /**
     * Converts every FACE and PTCH polygon tag of the layer into faces grouped by material,
     * resolving per-corner UV and color indices. It then fills the mesh, adds skin data when bones
     * exist, and replaces texture coordinates for materials with a planar or cylindrical
     * projection.
     */
    private Mesh buildLayerMesh(Layer layer) throws IOException {
        Mesh mesh = new Mesh();
    
        mesh.name = layer.name;
    
        if (mesh.name == null || mesh.name.length() == 0) {
            // An unnamed layer gets "object" followed by a random number from 0 up to 100.
            mesh.name = "object" + Math.random() * 100;
        }
    
        // Bit 0 of blockSize hides the mesh.
        if ((layer.blockSize & 1) != 0) {
            mesh.setVisible(false);
        }

        for (PointTag t : layer.blocks) 
        {
            if (t.type != PolygonTagType.FACE && t.type != PolygonTagType.PTCH) 
            {
                continue;
            }

            PointWeights surfMap = null;
            PointWeights smgpMap = null;

            // Only the first SURF map (material per polygon) and the first SMGP map (smoothing
            // group per polygon) are used.
            for (PointWeights w : t.weights) {
                if (w.type == VmadType.SURF && surfMap == null) {
                    surfMap = w;
                } 
                else if (w.type == VmadType.SMGP && smgpMap == null) {
                    smgpMap = w;
                }
            }

            if (layer.maps == null || layer.maps.points == null) {
                throw new IOException("PNTS chunk not found.");
            }

            VertexData vd = new VertexData();

            // Positions are shared by all polygon tags of the layer, so point indices from
            // polygons address this array directly.
            vd.positions = layer.maps.points.value;

            HashMap<IntPair, Integer>[] uvNameMap = null;
            int[] uvIndexMode = null;
            int uvIndexes;

            // index modes: 1 = point index, 2 = per-polygon map, 3 = per-polygon map over the point map
            if (layer.vertexMaps != null && !layer.vertexMaps.uvMaps.isEmpty()) 
            {
                uvIndexes = layer.vertexMaps.uvMaps.size();
                uvNameMap =  new HashMap[uvIndexes];
                uvIndexMode = new int[uvIndexes];

                int uvIndex = 0;
                for (VertexMap uvMap : layer.vertexMaps.uvMaps) 
                {
                    int startValue = 0;
                    int baseValue = 0;

                    // Mode 3 applies when a per-point map of the same name exists: the combined
                    // array holds the per-point values first, then the per-polygon ones. Example:
                    // 100 per-point coordinates and 5 per-polygon entries give 105 slots, with the
                    // latter at 100 to 104.
                    NamedValue<Vec2Array> baseMap = layer.maps.findUvMap(uvMap.name);
                    if (baseMap != null) 
                    {
                        uvIndexMode[uvIndex] = 3;
                        baseValue = baseMap.value.length;
                    } 
                    else 
                    {
                        uvIndexMode[uvIndex] = 2;
                    }

                    startValue = baseValue;
                    Vec2Array uvSt2 = new Vec2Array(startValue + uvMap.values.size());

                    if (baseMap != null) 
                    {
                        uvSt2.setElements(baseMap.value, 0, 0);
                    }

                    // Maps a (polygon index, point index) pair to its slot in the combined array.
                    HashMap<IntPair, Integer> nameMap = new HashMap<IntPair, Integer>();
                    uvNameMap[uvIndex] = nameMap;

                    int cnt = baseValue;
                    for (Object entry : uvMap.values.entrySet()) 
                    {
                        java.util.Map.Entry<?, ?> e2 = (java.util.Map.Entry<?, ?>) entry;
                        IntPair ipair = (IntPair) e2.getKey();
                        Vec2 value22 = (Vec2) e2.getValue();
                        uvSt2.set(cnt, value22);
                        nameMap.put(ipair, cnt);
                        ++cnt;
                    }

                    // Only the first two maps reach the vertex data; further maps are counted in
                    // uvIndexes, but the polygon loop reads at most two.
                    if (uvIndex == 0) 
                    {
                        vd.texCoords = uvSt2;
                    } 
                    else if (uvIndex == 1) 
                    {
                        vd.texCoords2 = uvSt2;
                    }

                    ++uvIndex;
                }
            } 
            else 
            {
                // Without per-polygon maps, each per-point map is indexed by point index (mode 1),
                // so no lookup table is built.
                uvIndexes = layer.maps.uvMaps.size();
                uvIndexMode = new int[uvIndexes];

                int uvIndex = 0;
                for (NamedValue<Vec2Array> value2 : layer.maps.uvMaps) 
                {
                    uvIndexMode[uvIndex] = 1;

                    if (uvIndex == 0) 
                    {
                        vd.texCoords = value2.value;
                    } 
                    else if (uvIndex == 1) 
                    {
                        vd.texCoords2 = value2.value;
                    }
    
                    ++uvIndex;
                }
            }
  
            int colorIndexMode = 0;
  
            HashMap<IntPair, Integer> colorNameMap = null;
  
            // Colors use the same three modes, with layer.maps.weights as the per-point base array
            // of 4-byte values. colorIndexMode 0 leaves every corner without a color.
            if (layer.vertexMaps != null && layer.vertexMaps.colorMap != null) 
            {
                VertexMap baseMap = layer.vertexMaps.colorMap;
                NamedValue<VecByteArray> baseValue = layer.maps.weights;
                int startValue = 0;
                
                if (baseValue != null) 
                {
                    colorIndexMode = 3;
                    startValue = baseValue.value.length;
                } 
                else 
                {
                    colorIndexMode = 2;
                }
  
                int baseValue2 = startValue;
                VecByteArray vertex = new VecByteArray(4, baseValue2 + baseMap.values.size());
  
                if (baseValue != null) 
                {
                    vertex.setElements(baseValue.value, 0, 0);
                }
  
                colorNameMap = new HashMap<IntPair, Integer>();
  
                int colorValue0 = baseValue2;
                byte[] value5 = new byte[4];
                
                for (Object entry : baseMap.values.entrySet()) 
                {
                    java.util.Map.Entry<?, ?> e = (java.util.Map.Entry<?, ?>) entry;
                    IntPair ipair = (IntPair) e.getKey();
                    ((Color4) e.getValue()).get(value5);
  
                    vertex.set(colorValue0, value5);
                    colorNameMap.put(ipair, colorValue0);
                    ++colorValue0;
                }

                vd.colors = vertex;
            } 
            else if (layer.maps.weights != null) 
            {
                colorIndexMode = 1;
                vd.colors = layer.maps.weights.value;
            }

            // Skin indices are emitted only when buildSkeleton produced bones.
            boolean hasWeights = (this.bones != null);

            final int vtxArrayLength = vd.positions.length;
            // One mutable key is reused for every lookup; HashMap.get does not store its argument,
            // so reuse avoids an allocation per corner.
            IntPair lookupKey = new IntPair(0, 0);

            FaceStorage storage = new FaceStorage();

            for (int i = 0; i < t.polygons.size(); i++) 
            {
                Polygon p = t.polygons.get(i);

                // The material index comes from matching the SURF name against model material
                // names, giving -1 when none matches. A missing SMGP entry puts the polygon in
                // smoothing group 1.
                p.surfaceIndex = findMaterialIndex(surfMap, i);
                p.flags = getPolygonSurface(smgpMap, i);
                if (p.flags == -1){
                    p.flags = 1;
                }
            
                // Points and lines are skipped, after their surface index and flags have been
                // recorded.
                if (p.vertices.length < 3) 
                {
                    continue;
                }

                Array<FaceIndexed> faces = storage.getStorage(p.surfaceIndex);

                // The smoothing angle is set per material index; a polygon with no material (-1)
                // has no entry, so nothing is set.
                Float atransp = smoothAngles.get(p.surfaceIndex);
                if (atransp != null) {
                    storage.setSmoothAngle(p.surfaceIndex, atransp);
                }

                VertexIndexed[] vertices = new VertexIndexed[p.vertices.length];
                int[] uvIndices = new int[] { -1, -1 };

                for (int j = 0; j < p.vertices.length; j++) 
                {
                    int vertexIndex = p.vertices[j];

                    for (int k = 0; k < MathFunc.min(2, uvIndexes); k++) 
                    {
                        if (uvIndexMode[k] == 1) 
                        {
                            uvIndices[k] = vertexIndex;
                        }
                        else if (uvIndexMode[k] == 2) 
                        {
                            // In mode 2, a corner with no per-polygon entry falls back to slot 0.
                            Integer uvIndex2 = uvNameMap[k].get(lookupKey.set(i, vertexIndex));
                            int uvValue = (uvIndex2 == null ? 0: uvIndex2.intValue());
                            uvIndices[k] =  uvValue;
                        } 
                        else if (uvIndexMode[k] == 3) 
                        {
                            // In mode 3, a corner with no per-polygon entry uses its point index,
                            // which addresses the per-point prefix of the combined array.
                            Integer index2 = uvNameMap[k].get(lookupKey.set(i, vertexIndex));
                            int index1 = (index2 == null ? vertexIndex : index2.intValue());
                            uvIndices[k] =  index1;
                        } 
                        else 
                        {
                            uvIndices[k] = -1;
                        }
                    }

                    int vColor = -1;

                    if (colorIndexMode == 1) 
                    {
                        vColor = vertexIndex;
                    } 
                    else if (colorIndexMode == 2) 
                    {
                        Integer colorIndex2 = colorNameMap.get(lookupKey.set(i, vertexIndex));

                        int colorValue1 = (colorIndex2 == null ? 0 : colorIndex2.intValue());
                        vColor =  colorValue1;
                    } 
                    else if (colorIndexMode == 3) 
                    {
                        Integer colorInt2 = colorNameMap.get(lookupKey.set(i, vertexIndex));
                        int colorValue2 = (colorInt2 == null ? vertexIndex : colorInt2.intValue());
                        vColor =  colorValue2;
                    }

                    // Skin data is indexed by point, so the point index doubles as the weight
                    // index.
                    int pointWeight = (hasWeights ? vertexIndex : -1);

                    // vertices are stored in reverse order
                    int vertexOrder = vertices.length - 1 - j;

                    // Example: for a quad, corner j = 0 goes to slot 3 and j = 3 to slot 0, which
                    // flips the winding before triangulation.
                    vertices[vertexOrder] = new VertexIndexed(vertexIndex, uvIndices[0], uvIndices[1], -1, vColor, pointWeight);

                }

                // Triangulation uses the shared positions, and every resulting face gets the
                // polygon's smoothing-group flags.
                FaceIndexed[] faces2 = Triangulation.triangulate(vertices, vd.positions);
                int len2 = faces2.length;

                for (int a = 0; a < len2; a++) 
                {
                    FaceIndexed face = faces2[a];
                    storage.addSmoothGroup(face, p.flags);
                    faces.add(face);
                }
            }

            LightingMode lit2 = this.settings.lighting;
            // Default lighting means smoothing by angle.
            if (lit2 == LightingMode.Default)
                lit2 = LightingMode.SmoothAngle;
        
            GeometryIndexed geom = new GeometryIndexed(lit2, true);
            geom.setFaces(storage);

            if (hasWeights) 
            {
                SkinData skinData = new SkinData(vtxArrayLength);

                // For each point, n counts the bones whose weight map has a value there; points
                // without any weight are skipped and left unset in skinData.
                for (int i = 0; i < vtxArrayLength; i++) 
                {
                    int n = 0;
                    for (LwoData.BoneEntry e : this.bones) 
                    {
                        if (e.weights != null && e.weights.value[i] != null) {
                            ++n;
                        }
                    }

                    if (n == 0) 
                    {
                        continue;
                    }

                    SkinVertex vertex = new SkinVertex(n);
                    int vIndex = 0;

                    for (LwoData.BoneEntry e : this.bones) 
                    {
                        if (e.weights == null) {
                            continue;
                        }

                        Float weightValue = e.weights.value[i];

                        if (weightValue == null) {
                            continue;
                        }

                        // The joint id is the bind-pose index of the bone's own node.
                        vertex.ids[vIndex] = e.getParentIndex();
                        vertex.weights[vIndex] = weightValue;
                        vIndex++;
                    }
                    vertex.weld();
                    skinData.skinVertices.set(i, vertex);
                }

                vd.skin = skinData;
                model.skeleton = this.skeleton;
            }

            geom.fillGeometry(mesh, vd);

            // generate texture coordinates for materials with a planar or cylindrical projection
            for (GeometryData g : mesh.getGeometries()) {
                // Keyed by the material index registered in read. Geometries whose material has no
                // projection keep the coordinates fillGeometry gave them; the others have theirs
                // replaced.
                TextureProjection map = projectionMaps.get(g.getMaterialKey());
                if (map == null) {
                    continue;
                }

                VertexData vertices = g.getVertices();
                Vec3Array pos00 = vertices.positions;
                Vec2Array texCoords = new Vec2Array(pos00.length);

                Vec3 axis = new Vec3();
                Vec2 texCoord = new Vec2();

                // Order 0 is planar and order 1 cylindrical; any other order changes nothing.
                switch (map.order) 
                {
                    case 0: 
                    {
                        // In the planar case, U runs along the projection's axis and V along Z for
                        // types 0 and 1, or along Y for type 2.
                        Vec3 unv = map.getAxis();
                        Vec3 v3;
                        switch (map.projectionType) 
                        {
                            case 0:
                                v3 = Vec3.AXIS_Z;
                                break;
                            case 1:
                                v3 = Vec3.AXIS_Z;
                                break;
                            case 2:
                                v3 = Vec3.AXIS_Y;
                                break;
                            default:
                                v3 = null;
                                break;
                        }
                        // The bounding box corners are projected onto the axes to get the U and V
                        // ranges.
                        Vec3 minv = new Vec3(3.4028235E+38F, 3.4028235E+38F, 3.4028235E+38F);
                        Vec3 maxv = new Vec3(-3.4028235E+38F, -3.4028235E+38F, -3.4028235E+38F);

                        for (int k = 0; k < pos00.length; k++) 
                        {
                            pos00.get(k, axis);
                            minv.min(minv, axis);
                            maxv.max(maxv, axis);
                        }

                        float minU = minv.dot(unv);
                        float maxU = maxv.dot(unv);
                        float minV = minv.dot(v3);
                        float maxV = maxv.dot(v3);

                        for (int k = 0; k < pos00.length; k++) 
                        {
                            pos00.get(k, axis);
                            // Example: with a box from x = -1 to 3 and U along X, a point at x = 1
                            // gives (1 + 1) / 4 = 0.5, times scaleX.
                            texCoord.set((axis.dot(unv) - minU) / (maxU - minU) * map.scaleX, (axis.dot(v3) - minV) / (maxV - minV) * map.scaleY);
                            texCoords.set(k, texCoord);
                        }

                        vertices.texCoords = texCoords;
                        break;
                    }

                    case 1: 
                    {
                        // In the cylindrical case, the cylinder axis is X, Y or Z depending on the
                        // projection type, and the vector from getAxis marks where the angle is
                        // zero.
                        Vec3 v1;
                        switch (map.projectionType) 
                        {
                            case 0:
                                v1 = Vec3.AXIS_X;
                                break;
                            case 1:
                                v1 = Vec3.AXIS_Y;
                                break;
                            case 2:
                                v1 = Vec3.AXIS_Z;
                                break;
                            default:
                                v1 = null;
                                break;
                        }
                        Vec3 unv = v1;
                        Vec3 origin = map.getAxis();

                        Vec3 minv = new Vec3(3.4028235E+38F, 3.4028235E+38F, 3.4028235E+38F);
                        Vec3 maxv = new Vec3(-3.4028235E+38F, -3.4028235E+38F, -3.4028235E+38F);
                        Vec3 temp = new Vec3();

                        for (int k = 0; k < pos00.length; k++) 
                        {
                            pos00.get(k, axis);
                            minv.min(minv, axis);
                            maxv.max(maxv, axis);
                        }

                        float minV = minv.dot(unv);
                        float maxV = maxv.dot(unv);

                        for (int k = 0; k < pos00.length; k++) 
                        {
                            pos00.get(k, axis);

                            // Despite its name, angle is the height along the axis; it becomes V,
                            // normalized by the box range.
                            float angle = axis.dot(unv);

                            // angle around the axis, mapped to [0, 1)
                            temp.multiply(unv, angle);
                            // temp is the point with its component along the axis removed, which
                            // gives its direction around the axis.
                            temp.subtract(axis, temp);
                            float angle2 = origin.angleOriented(temp, unv) / 6.2831855F;
                            // Example: a quarter turn in the negative direction, -pi/2, gives
                            // -0.25, which wraps to 0.75.
                            if (angle2 < 0.0F) 
                            {
                                angle2 += 1.0F;
                            }

                            texCoord.set(angle2 * map.scaleX, (angle - minV) / (maxV - minV) * map.scaleY);
                            texCoords.set(k, texCoord);
                        }

                        vertices.texCoords = texCoords;
                    }
                }
            }
        }

        return mesh;
    }

    /**
     * Returns the value a polygon map holds for a polygon index, or -1 when the map is null or has
     * no entry for it. The entry at position index is checked first, which matches when entries
     * are stored one per polygon in order; otherwise a linear scan finds it. Example: with entries
     * for polygons 0, 1 and 3, position 3 is out of range, and the scan finds the third entry.
     */
    private static int getPolygonSurface(PointWeights vmadMap, int index) {
        if (vmadMap == null)
            return -1;

        if (vmadMap.entries.size() > index) {
            IndexWeight w = vmadMap.entries.get(index);

            if (w.pointIndex == index) {
                return w.weightValue;
            }
        }

        for (IndexWeight w : vmadMap.entries) {
            if (w.pointIndex == index)
                return w.weightValue;
        }

        return -1;
    }

    /**
     * The map value is an index into surfaceNames, and -1 gives null.
     */
    private String getSurfaceName(PointWeights vmadMap, int index) {
        int surfIndex = getPolygonSurface(vmadMap, index);
        if (surfIndex == -1)
            return null;

        return this.surfaceNames.get(surfIndex);
    }

    /**
     * Searches the model's materials linearly by full name and returns the first match, or -1 if
     * none matches.
     */
    private int findMaterialIndex(PointWeights materialMap, int index) {
        String name = getSurfaceName(materialMap, index);
        if (name == null)
            return -1;

        for (int i = 0; i < model.getNumMaterials(); i++) {
            if (model.getMaterial(i).getName().equals(name))
                return i;
        }

        return -1;
    }

}
