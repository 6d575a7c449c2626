/*
 * Builds a Model from MD5 text data, either a single md5anim clip or an md5mesh with its skeleton,
 * meshes, materials and optional animation clips. For md5anim input the clip's first key per joint
 * becomes the skeleton and the clip is added after the bind pose. For md5mesh input a
 * brace-counting token loop fills a ModelData with joints, vertices, triangles and weights. Skin
 * data, bind-pose vertex positions, materials and meshes are then derived from it, and the whole
 * model is rotated. When animation is requested, a skeleton and the extra clips are attached, and
 * settings.postProcess runs last on either path.
 */
package com.ixledex.model.reader.md5;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;

import app.render.Md5AnimLoader;
import app.render.Md5AnimLoader.AnimData;
import app.render.Md5AnimLoader.MeshData;
import app.render.Md5AnimLoader.ModelData;
import app.render.Md5AnimLoader.Vertex;
import app.render.Md5AnimLoader.Weight;

public final class Md5Reader implements IModelReader {
    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        model.name = settings.getId();
        settings.registerPath(model.assets, settings.stream.getLocation());
        Md5AnimLoader loader = new Md5AnimLoader(settings);
        // The md5anim path converts the clip with no skeleton and returns early, so none of the
        // md5mesh parsing below runs.
        if ("md5anim".equalsIgnoreCase(settings.getFormatExtension())) {
            Motion motion = Md5AnimLoader.toMotion(Md5AnimLoader.load(settings, model, settings.stream), null);
            JointMotion jointMotion = motion.jointMotion.clone();
            // The skeleton only keeps the first key of each joint
            for (Joint joint : jointMotion.joints) {
                KeyData key;
                key = joint.keys.getIndex(0);
                joint.keys = new KeyFrameTransform(1);
                joint.keys.insert(key);
            }
            model.skeleton = new Skeleton(jointMotion);
            // The bind pose is added before the clip, so the bind pose sits at index 0 and the
            // clip at index 1.
            model.addAnimationBindPose();
            model.addAnimation(motion.animation, motion.jointMotion);
            model.skeleton.makeBindPoseMatrices();
            // Index 1 is the first real clip when one was added. Otherwise index 0, the bind pose,
            // is chosen.
            Animation animation = model.getAnimation((model.getNumAnimations() > 1) ? 1 : 0);
            model.getAnimationContext().setAnimation(animation);
            settings.postProcess(model);
            return;
        }
        Stream stream = settings.stream;
        FileTokenizer tokens = new FileTokenizer(stream);
        tokens.open();
        settings.fireStreamAccess_(stream);
        ModelData data;
        try {
            // The version is checked before any content token is read, so a bad header stops
            // parsing before ModelData is filled.
            Md5AnimLoader.checkVersion(tokens);
            ModelData modelData = new ModelData();
            // depth counts open braces outside the joints and mesh blocks. Those blocks consume
            // their own braces through their local counter d.
            int depth = 0;
            int meshIndex = 0;
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextString();
                if (token.equals("//")) {
                    tokens.ignoreLine();
                } else if (token.equals("{")) {
                    depth += 1;
                } else if (token.equals("}")) {
                    depth -= 1;
                    // A closing brace with no matching opener at top level ends parsing at once
                    // with what has been read so far.
                    if (depth < 0) {
                        data = modelData;
                        break;
                    }
                } else if (depth == 0) {
                    if ("commandline".equals(token)) {
                        // The command line value is read only to skip past it and is discarded.
                        tokens.nextStringWithSpace(null);
                    } else if ("numJoints".equals(token)) {
                        // The joints block writes into this array by running index, so numJoints
                        // must come before it in the file.
                        modelData.joints = new Joint[tokens.nextInt()];
                    } else if ("joints".equals(token)) {
                        int jointIndex = 0;
                        int d = 0;
                        while (tokens.hasMoreTokens()) {
                            String t = tokens.nextString();
                            if (t.equals("//")) {
                                tokens.ignoreLine();
                            } else if (t.equals("{")) {
                                d += 1;
                            } else if (t.equals("}")) {
                                d -= 1;
                                // The block ends when its own closing brace brings d back to zero.
                                // A stray closing brace at d 0 also ends it.
                                if (d <= 0) {
                                    break;
                                }
                            } else if (d == 1) {
                                Transform transform = new Transform();
                                // The token already taken as t is handed back so the joint name is
                                // built starting from it, then trimmed.
                                String name = tokens.nextStringWithSpace(t).trim();
                                int parentIndex = tokens.nextInt();
                                // The ignored tokens around the position and rotation are the
                                // parentheses that group the three numbers of each vector.
                                tokens.ignoreToken();
                                transform.setPosition(new Vec3(tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat()));
                                tokens.ignoreToken();
                                tokens.ignoreToken();
                                float qx = tokens.nextFloat();
                                float qy = tokens.nextFloat();
                                float qz = tokens.nextFloat();
                                // Recover w from the unit length of the quaternion
                                float s = 1.0f - (qx * qx) - (qy * qy) - (qz * qz);
                                // The negative root is chosen for w, and a slightly negative s
                                // from rounding is clamped to w = 0. Example: qx = 0.6, qy = qz =
                                // 0 gives s = 0.64 and qw = -0.8.
                                float qw = s <= 0.0f ? 0.0f : -MathFunc.sqrt(s);
                                transform.setRotation(new Quat().set(qx, qy, qz, qw));
                                tokens.ignoreToken();
                                Joint joint = new Joint(name);
                                joint.setParent(parentIndex);
                                // Each joint gets a single key at time 0 holding its transform as
                                // read. Later steps read it back as the bind pose.
                                joint.keys.insert(0.0f, transform);
                                modelData.joints[jointIndex] = joint;
                                jointIndex += 1;
                            }
                        }
                    } else if ("numMeshes".equals(token)) {
                        modelData.meshes = new MeshData[tokens.nextInt()];
                    } else if ("mesh".equals(token)) {
                        MeshData mesh = new MeshData();
                        int d = 0;
                        MeshData meshData = mesh;
                        // tmp is one scratch vertex that is reset for each corner of every face in
                        // this mesh.
                        VertexIndexed tmp = new VertexIndexed();
                        while (tokens.hasMoreTokens()) {
                            String t = tokens.nextString();
                            if (t.equals("//")) {
                                tokens.ignoreLine();
                            } else if (t.equals("{")) {
                                d += 1;
                            } else if (t.equals("}")) {
                                d -= 1;
                                if (d <= 0) {
                                    break;
                                }
                            } else if (d == 1) {
                                int index;
                                if (t.equals("shader")) {
                                    meshData.name = ModelReaderSettings.materialName(tokens.nextStringWithSpace(null));
                                    // Only the text after the last slash is kept. For example
                                    // "a/b/skin" becomes "skin", and a name with no slash is left
                                    // whole because lastIndexOf returns -1.
                                    meshData.name = meshData.name.substring(meshData.name.lastIndexOf("/") + 1);
                                } else if (t.equals("numverts")) {
                                    meshData.vertices = new Vertex[tokens.nextInt()];
                                } else if (t.equals("vert")) {
                                    Vertex vertex = new Vertex();
                                    index = tokens.nextInt();
                                    tokens.ignoreToken();
                                    // V is flipped, so a file value of 0.25 is stored as 0.75.
                                    vertex.uv = new Vec2(tokens.nextFloat(), 1.0f - tokens.nextFloat());
                                    tokens.ignoreToken();
                                    vertex.weightStart = tokens.nextInt();
                                    vertex.weightCount = tokens.nextInt();
                                    // Vertices are stored at the index given in the file, so
                                    // numverts must come first and each index must be below it.
                                    meshData.vertices[index] = vertex;
                                } else if (t.equals("numtris")) {
                                    meshData.triangles = new int[tokens.nextInt() * 3];
                                } else if (t.equals("tri")) {
                                    index = tokens.nextInt();
                                    int i0 = tokens.nextInt();
                                    // The second and third indices are read into i2 and i1 and
                                    // then stored in i0, i1, i2 order, which reverses the winding.
                                    // Example: "tri 5 10 11 12" stores 10, 12, 11 at
                                    // triangles[15..17].
                                    int i2 = tokens.nextInt();
                                    int i1 = tokens.nextInt();
                                    FaceIndexed face = new FaceIndexed(true);
                                    face.setVertex(0, tmp.set(i0, i0, -1, -1, -1, i0));
                                    face.setVertex(1, tmp.set(i1, i1, -1, -1, -1, i1));
                                    face.setVertex(2, tmp.set(i2, i2, -1, -1, -1, i2));
                                    // Each triangle takes three slots, so triangle n starts at n *
                                    // 3.
                                    int offset = index * 3;
                                    meshData.triangles[offset] = i0;
                                    meshData.triangles[offset + 1] = i1;
                                    meshData.triangles[offset + 2] = i2;
                                } else if (t.equals("numweights")) {
                                    meshData.weights = new Weight[tokens.nextInt()];
                                } else if (t.equals("weight")) {
                                    Weight weight = new Weight();
                                    index = tokens.nextInt();
                                    weight.jointIndex = tokens.nextInt();
                                    weight.bias = tokens.nextFloat();
                                    tokens.ignoreToken();
                                    weight.position = new Vec3(tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat());
                                    tokens.ignoreToken();
                                    // Weights are also stored by file index. Vertices refer to
                                    // them as the contiguous run weightStart .. weightStart +
                                    // weightCount - 1.
                                    meshData.weights[index] = weight;
                                }
                            }
                        }
                        // A mesh block without numtris is dropped and takes no slot, so meshIndex
                        // counts only kept meshes.
                        if (meshData.triangles != null) {
                            modelData.meshes[meshIndex] = meshData;
                            meshIndex += 1;
                        }
                    }
                }
            }
            data = modelData;
        } finally {
            tokens.close();
        }
        // Skinning and the skeleton are built only when animation is enabled and a main animation
        // stream exists.
        boolean hasAnimation = settings.animated && settings.animationStream != null;
        ModelData modelData = data;
        Model model2 = model;
        Md5AnimLoader loader2 = loader;
        LightingMode lighting = loader2.settings.lighting;
        // Default lighting resolves to SmoothAngle when a positive smoothing angle is set, and to
        // PerVertex otherwise.
        if (lighting == LightingMode.Default) {
            if (loader2.settings.lightingSmoothAngle > 0.0f) {
                lighting = LightingMode.SmoothAngle;
            } else {
                lighting = LightingMode.PerVertex;
            }
        }
        if (hasAnimation) {
            for (MeshData meshData : modelData.meshes) {
                SkinData skinData = new SkinData(meshData.vertices.length);
                for (int j = 0; j < meshData.vertices.length; j++) {
                    Vertex vertex = meshData.vertices[j];
                    // Each skin vertex copies the joint index and bias of every weight in the
                    // vertex's run, in file order, before weld is called on it.
                    SkinVertex skinVertex = new SkinVertex(vertex.weightCount);
                    for (int j2 = 0; j2 < vertex.weightCount; j2++) {
                        Weight weight = meshData.weights[vertex.weightStart + j2];
                        skinVertex.ids[j2] = weight.jointIndex;
                        skinVertex.weights[j2] = weight.bias;
                    }
                    skinVertex.weld();
                    skinData.skinVertices.set(j, skinVertex);
                }
                meshData.skinData = skinData;
            }
        }
        Vec3 tmpWp = new Vec3();
        Vec3 tmpWp2 = new Vec3();
        int meshCounter = 0;
        for (MeshData meshData2 : modelData.meshes) {
            VertexData vertexData = new VertexData();
            vertexData.positions = new Vec3Array(meshData2.vertices.length);
            vertexData.texCoords = new Vec2Array(meshData2.vertices.length);
            for (int j3 = 0; j3 < meshData2.vertices.length; j3++) {
                Vertex vertex2 = meshData2.vertices[j3];
                // tmpWp is cleared per vertex because it accumulates the weighted sum across that
                // vertex's weights.
                tmpWp.setZero();
                // Sum the weighted positions in the bind pose of each joint
                for (int j4 = 0; j4 < vertex2.weightCount; j4++) {
                    Weight weight2 = meshData2.weights[vertex2.weightStart + j4];
                    Joint j5 = modelData.joints[weight2.jointIndex];
                    // The joint's key at time 0 holds the transform read from the file. It maps
                    // the weight's offset into model space, and the result is scaled by the bias.
                    // Example: biases 0.25 and 0.75 give 0.25·p1 + 0.75·p2.
                    j5.keys.getValueAt(0).multiply(tmpWp2, weight2.position);
                    tmpWp.addScale(tmpWp, tmpWp2, weight2.bias);
                }
                vertexData.positions.set(j3, tmpWp);
                vertexData.texCoords.set(j3, vertex2.uv);
            }
            vertexData.skin = meshData2.skinData;
            // Meshes that share a shader name reuse one material. A negative index means no
            // material of that name exists yet.
            int materialIndex = Utils.getMaterialIndex(model2, meshData2.name);
            if (materialIndex < 0) {
                AssetManager assets = model2.assets;
                String materialName = meshData2.name;
                AssetManager assetManager = assets;
                Md5AnimLoader loader3 = loader2;
                String name2 = materialName;
                // The new material gets four maps whose file names come from the shader name plus
                // a fixed suffix. For example "body" yields body_d.tga, body_local.tga, body_h.tga
                // and body_s.tga, each passed through settings.textureName.
                MaterialStandard material1 = new MaterialStandard(materialName);
                MapList maps2 = material1.getSurfaceDefault().getMapList();
                Map map = new Map(Map.MapType.Diffuse);
                StringBuilder sb = new StringBuilder(String.valueOf(name2));
                map.setTexture(assetManager, loader3.settings.textureName(sb.append("_d.tga").toString()));
                maps2.put(map);
                Map map2 = new Map(Map.MapType.Normal);
                StringBuilder sb2 = new StringBuilder(String.valueOf(name2));
                map2.setTexture(assetManager, loader3.settings.textureName(sb2.append("_local.tga").toString()));
                maps2.put(map2);
                Map map3 = new Map(Map.MapType.Height);
                StringBuilder sb3 = new StringBuilder(String.valueOf(name2));
                map3.setTexture(assetManager, loader3.settings.textureName(sb3.append("_h.tga").toString()));
                maps2.put(map3);
                Map map4 = new Map(Map.MapType.Specular);
                StringBuilder sb4 = new StringBuilder(String.valueOf(name2));
                map4.setTexture(assetManager, loader3.settings.textureName(sb4.append("_s.tga").toString()));
                maps2.put(map4);
                MaterialStandard material = material1;
                // The material count is read before adding, so it equals the index the new
                // material takes.
                materialIndex = model2.getNumMaterials();
                model2.addMaterial(material);
            }
            Mesh mesh3 = new Mesh();
            StringBuilder sb5 = new StringBuilder("mesh-");
            int i = meshCounter;
            meshCounter++;
            // Meshes are named by their order of creation: mesh-0, mesh-1 and so on.
            mesh3.name = sb5.append(i).toString();
            GeometryIndexed geometry = new GeometryIndexed(lighting, false);
            // The same triangle array fills three index slots because each MD5 vertex index
            // carries both its position and its UV.
            geometry.setFaces(meshData2.triangles, meshData2.triangles, null, meshData2.triangles, true, materialIndex);
            // The smoothing angle is passed on only for the angle-based modes. The other modes
            // ignore it.
            if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
                geometry.setSmoothAngle(loader2.settings.lightingSmoothAngle);
            }
            geometry.fillGeometry(mesh3, vertexData);
            model2.getMeshes().add(mesh3);
        }
        // Rotate the model -90 degrees about the X axis
        Transform transform2 = new Transform();
        // -1.5707964 radians is -90 degrees. Under the right-hand rule a point at (0, 0, 1) ends
        // at (0, 1, 0).
        transform2.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
        model2.transform(transform2);
        if (hasAnimation) {
            // The joints hold absolute transforms from the file. They are converted to
            // parent-relative ones before the Skeleton is built from them.
            JointMotion bindPose = new JointMotion("bind-pose", data.joints);
            bindPose.absoluteToRelative();
            Skeleton skeleton = new Skeleton(bindPose);
            model.skeleton = skeleton;
            // The bind pose comes first here too, so every loaded clip follows it at index 1 and
            // above.
            model.addAnimationBindPose();
            if (settings.animationStream != null) {
                AnimData anim = Md5AnimLoader.load(settings, model, settings.animationStream);
                // A clip that fails to load as null is skipped, and the remaining streams are
                // still tried.
                if (anim != null) {
                    // Unlike the md5anim path, clips here are converted against the skeleton built
                    // from the mesh.
                    Motion motion2 = Md5AnimLoader.toMotion(anim, skeleton);
                    model.addAnimation(motion2.animation, motion2.jointMotion);
                }
            }
            if (settings.animationAdditional != null) {
                for (Stream stream2 : settings.animationAdditional) {
                    AnimData anim2 = Md5AnimLoader.load(settings, model, stream2);
                    if (anim2 != null) {
                        Motion motion3 = Md5AnimLoader.toMotion(anim2, skeleton);
                        model.addAnimation(motion3.animation, motion3.jointMotion);
                    }
                }
            }
        }
        if (hasAnimation) {
            // Bind-pose matrices are built after all clips are added, and the same index 1 or 0
            // choice picks the active animation.
            model.skeleton.makeBindPoseMatrices();
            Animation animation2 = model.getAnimation((model.getNumAnimations() > 1) ? 1 : 0);
            model.getAnimationContext().setAnimation(animation2);
        }
        settings.postProcess(model);
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        // The extension test ignores case, so "MD5Mesh" and "md5anim" are both accepted.
        String ext = settings.getFormatExtension();
        return ("md5mesh".equalsIgnoreCase(ext) || "md5anim".equalsIgnoreCase(ext));
    }
}
