/*
 * Reads a little-endian binary model into a Model, creating one morph mesh per surface, and offers
 * helpers for the text files that accompany it: an animation list, a shader mapping and a skin
 * list. It can also attach one model to another at a named tag. loadModel checks the header, skips
 * the frame records and reads frameCount by tagCount tags, optionally storing them in a caller's
 * map keyed by model. It then seeks through each surface using offsets relative to that surface's
 * start and hands the parsed surface to addSurface. attachTag looks up a parent's tags in that
 * map, and the shader and skin loaders bind materials to meshes that loadModel already created.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class Md3Reader {
    /**
     * Field order: a 4-byte magic, the version, a 64-byte name that is skipped, one skipped int,
     * the frame, tag and surface counts, then five more skipped ints. No offsets are kept, so
     * loadModel reads frames, tags and surfaces in the order they follow the header.
     */
    static final class Md3FileHeader {
        final String magic; // 4 bytes.
        final int version;
        final int frameCount;
        final int tagCount;
        final int surfaceCount;

        Md3FileHeader(ByteInputStream in) throws IOException {
            magic = in.readStringNullTerminatedFixedLength(4);
            version = in.readInt();
            in.readStringNullTerminatedFixedLength(64);

            in.readInt();
            frameCount = in.readInt();
            tagCount = in.readInt();
            surfaceCount = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
        }
    }

    /**
     * Header fields are read in file order: magic, name, one skipped int, frame, shader, vertex
     * and triangle counts, then the section offsets and the surface size. The offsets count from
     * the surface's own start, and the array fields are filled in later by loadModel.
     */
    static final class Md3Surface {
        final String name;
        final int frameCount;
        final int triangleCount;
        final int shaderCount;
        final int vertexCount;
        final int surfaceSize;
        final int triangleOffset;
        final int shaderOffset;
        final int texCoordOffset;
        final int vertexOffset;

        String[] shaders;
        Vec3Array[] frameVertices;
        int[] triangles;
        Vec2Array texCoords;

        Md3Surface(ByteInputStream in) throws IOException {
            in.readStringNullTerminatedFixedLength(4); // Magic.
            name = in.readStringNullTerminatedFixedLength(64);
            in.readInt();
            frameCount = in.readInt();
            shaderCount = in.readInt();

            vertexCount = in.readInt();
            triangleCount = in.readInt();
            triangleOffset = in.readInt();
            shaderOffset = in.readInt();

            texCoordOffset = in.readInt();
            vertexOffset = in.readInt();
            surfaceSize = in.readInt();
        }
    }

    /**
     * The origin goes into m[12..14], and the three axes that follow fill m[0..2], m[4..6] and
     * m[8..10]. The fourth entry of each group keeps its identity value.
     */
    public static final class Md3Tag {
        final String name;
        final Transform transform; // The tag transform.

        public Md3Tag(ByteInputStream in) throws IOException {
            name = in.readStringNullTerminatedFixedLength(64);

            Mat4x4 matrix = Mat4x4.identity();
            matrix.m[12] = in.readFloat();
            matrix.m[13] = in.readFloat();
            matrix.m[14] = in.readFloat();

            for (int i = 0; i < 3; ++i) {
                matrix.m[(i * 4)] = in.readFloat();
                matrix.m[(i * 4) + 1] = in.readFloat();
                matrix.m[(i * 4) + 2] = in.readFloat();
            }

            transform = new Transform();
            transform.setMatrix(matrix);
        }
    }

    /**
     * Supplies the lighting choice, the animated flag, texture and material naming, and the
     * stream-access reports used throughout the reader.
     */
    public final ModelReaderSettings settings;

    /**
     * Three ints per triangle, stored first, third, second to reverse the winding as Md3Faces
     * does, so (0, 1, 2) is stored as 0, 2, 1.
     */
    private static final int[] readTriangles(ByteInputStream in, int triangleCount) throws IOException {
        int[] indices = new int[triangleCount * 3];

        for (int i = 0, idx = 0; i < triangleCount; ++i) {
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readInt();

            indices[idx++] = x;
            indices[idx++] = z;
            indices[idx++] = y;
        }

        return indices;
    }

    private static final Vec3Array readVertices(ByteInputStream in, int vertexCount) throws IOException {
        Vec3Array array = new Vec3Array(vertexCount);
        Vec3 temp = new Vec3();

        for (int i = 0; i < vertexCount; ++i) {
            // Positions are three shorts divided by 64, so 128 becomes 2.0. Unlike Md3Frame, the
            // axes are not reordered.
            temp.set(in.readShort(), in.readShort(), in.readShort());
            temp.divide(temp, 64f);
            array.set(i, temp);
            // The two trailing bytes of each vertex record are skipped.
            in.readByte();
            in.readByte();
        }

        return array;
    }

    private static final Vec2Array readTexCoords(ByteInputStream in, int vertexCount) throws IOException {
        Vec2 temp = new Vec2();
        Vec2Array coords = new Vec2Array(vertexCount);

        for (int i = 0; i < vertexCount; ++i) {
            float u = in.readFloat();
            float v = in.readFloat();
            // Only v is flipped, so (0.5, 0.25) becomes (0.5, 0.75).
            temp.set(u, 1f - v);
            coords.set(i, temp);
        }

        return coords;
    }

    public Md3Reader(ModelReaderSettings settings) {
        this.settings = settings;
    }

    public final void loadModel(Model model, Stream stream, HashMap<Model, Md3Tag[][]> outPartsTags) throws IOException {
        // Opened before any read and closed in the finally block, including when the header check
        // throws.
        ByteInputStream in = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
        in.open();
        settings.fireStreamAccess_(stream);

        try {
            Md3FileHeader header = new Md3FileHeader(in);

            // Validate formatting.
            if (!header.magic.equals("IDP3") || header.version != 15) {
                throw new IOException("Invalid MD3 format: " + header.magic + ", " + header.version);
            }

            // Skip frames. Not used.
            for (int i = 0; i < header.frameCount; ++i) {
                new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
                new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
                new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
                in.readFloat(); // Not used.
                in.readStringNullTerminatedFixedLength(16);
            }

            // Indexed as [frame][tag], which is the layout attachTag relies on.
            Md3Tag[][] tags = new Md3Tag[header.frameCount][header.tagCount];

            for (int frame = 0; frame < header.frameCount; ++frame) {
                for (int i = 0; i < header.tagCount; ++i) {
                    tags[frame][i] = new Md3Tag(in);
                }
            }

            // Save the tags data into the provided map structure.
            if (outPartsTags != null) {
                // Keyed by the target model so that attachTag can find this model's tags later.
                outPartsTags.put(model, tags);
            }

            // Marks the first surface's start. Every section seek adds an offset to it, and it
            // then advances by surfaceSize, so where the vertex reads stop does not matter.
            long pos = in.tell();

            // Cycle through the surfaces.
            for (int surface = 0; surface < header.surfaceCount; ++surface) {
                in.seek(pos);
                Md3Surface surfaceData = new Md3Surface(in);
                in.seek(pos + surfaceData.shaderOffset);

                // Shaders (textures).
                surfaceData.shaders = new String[surfaceData.shaderCount];

                for (int i = 0; i < surfaceData.shaderCount; ++i) {
                    surfaceData.shaders[i] = in.readStringNullTerminatedFixedLength(64);
                    // The int after each 64-byte shader name is skipped.
                    in.readInt();
                }

                // Triangles.
                in.seek(pos + surfaceData.triangleOffset);
                surfaceData.triangles = readTriangles(in, surfaceData.triangleCount);

                // Texture coordinates.
                in.seek(pos + surfaceData.texCoordOffset);
                surfaceData.texCoords = readTexCoords(in, surfaceData.vertexCount);

                surfaceData.frameVertices = new Vec3Array[surfaceData.frameCount];

                in.seek(pos + surfaceData.vertexOffset);

                // Vertex frames are stored back to back, so one seek is enough for all of them.
                for (int i = 0; i < surfaceData.frameCount; ++i) {
                    surfaceData.frameVertices[i] = readVertices(in, surfaceData.vertexCount);
                }

                // Setup the mesh model.
                addSurface(model, header, surfaceData);

                // Go to the next surface.
                pos += surfaceData.surfaceSize;
            }
        } finally {
            in.close();
        }
    }

    /**
     * Read the animation configuration.
     * @param handle is the stream handle.
     * @param model is the model to extract animation data.
     * @param legs is the model for legs.
     * @throws IOException in case of I/O error.
     */
    public static void readAnimationConfig(BufferedReader handle, Model model, Model legs) throws IOException {
        String line;
        // Filled in file order, so the ordinal lookups below only find the intended animations
        // when the file lists them in the enum's order.
        Animation[] toApply = new Animation[Md3Animation.values().length];
        int legsOffset = 0;
        int idx = 0;

        while ((line = handle.readLine()) != null) {
            line = line.trim();
            if ((line.length() == 0) || !Character.isDigit(line.charAt(0))) {continue;}

            // Read one animation.
            StringTokenizer tokens = new StringTokenizer(line);

            int first = Integer.parseInt(tokens.nextToken());
            int count = Integer.parseInt(tokens.nextToken());
            int loopFrames = Integer.parseInt(tokens.nextToken());
            int frames = Integer.parseInt(tokens.nextToken());

            tokens.nextToken();
            String name = tokens.nextToken();

            Animation anim = new Animation();
            anim.name = name;
            anim.start = first;
            // The end frame is inclusive: first 30 with count 10 gives end 39.
            anim.end = first + (count - 1);
            anim.speed = frames;

            // Apply the animation to the appropriate structures.
            toApply[idx++] = anim;

            // Apply to upper and lower part.
            if (line.indexOf("BOTH") >= 0) {
                model.addAnimation(anim);
                legs.addAnimation(anim);
            } else if (line.indexOf("TORSO") >= 0) {
                model.addAnimation(anim);
            } else if (line.indexOf("LEGS") >= 0) {
                // Calculate the legs offset amount.
                if (legsOffset == 0) {
                    Animation legwalk = toApply[Md3Animation.LEGS_WALKCR.ordinal()];
                    Animation gesture = toApply[Md3Animation.TORSO_GESTURE.ordinal()];
                    legsOffset = ((int)legwalk.start) - ((int)gesture.start);
                }

                anim.start -= legsOffset;
                anim.end -= legsOffset;
                legs.addAnimation(anim);
            }

            // Calculate loop properties.
            if (loopFrames == 0) {
                anim.loop = anim.end;
            } else if (loopFrames >= count) {
                anim.loop = anim.start;
            } else {
                anim.loop = anim.end - loopFrames + 1;
            }

            // A zero duration marks a loop that sits on the end frame, which also happens for a
            // one-frame range.
            if (anim.loop == anim.end) {
                anim.loopDuration = 0f;
            } else {
                anim.loopDuration = 1f;
            }
        }
    }

    /**
     * Read the surface/texture shader file.
     * @param model is the model to read into.
     * @param filePath is the path to the shader file.
     * @param idToken is the ID token to replace after mesh name.
     * @throws IOException in case of file errors.
     */
    public final void loadShaderMapping(Model model, String filePath, String idToken) throws IOException {
        Stream stream = new Stream(filePath);

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream.open()));

            // Report the stream access.
            settings.fireStreamAccess_(stream);

            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int idx = line.indexOf(",");
                if (idx <= 0) {continue;}
                String meshName = line.substring(0, idx).trim();

                // Find the mesh.
                for (Mesh mesh : model.getMeshes()) {
                    // A mesh matches by its exact name or by its name with idToken removed, and
                    // only the first match gets the texture.
                    if (mesh.name.equals(meshName) || mesh.name.replace(idToken, "").equals(meshName)) {
                        // Get the texture.
                        try {
                            // Keeps the part after the last '/', so "head,a/b/skin.tga" gives
                            // "skin.tga". Without any '/', lastIndexOf returns -1 and the whole
                            // line, mesh name included, is kept.
                            line = line.substring(line.lastIndexOf("/") + 1);
                        } catch (IndexOutOfBoundsException e) {

                        }

                        applyShader(model, mesh, line);
                        break;
                    }
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Read the surface/texture file.
     * @param model is the model to read into.
     * @param filePath is the file path.
     */
    public final void loadSkinFile(Model model, String filePath) {
        Stream stream = new Stream(filePath);

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream.open()));

            // Report the stream access.
            settings.fireStreamAccess_(stream);
            int meshIndex = 0;

            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0) {continue;}
                // Get the mesh.
                Mesh mesh = model.getMeshes().get(meshIndex++);
                // Get the texture.
                applyShader(model, mesh, line);
            }
        } catch (Throwable e) {

        } finally {
            stream.close();
        }
    }

    /**
     * Builds one mesh per surface, named after it, the same way Md3Data.buildModel does. It
     * differs in three ways: a material is made only when the first shader contains '/', an equal
     * existing material is reused, and morph keys are placed at whole frame numbers.
     */
    private void addSurface(Model model, Md3FileHeader header, Md3Surface surface) {
        LightingMode lightingMode = settings.lighting;
        boolean animated = settings.animated;

        if (lightingMode == LightingMode.Default) {
            if (settings.lightingSmoothAngle > 0f) {
                lightingMode = LightingMode.SmoothAngle;
            } else {
                lightingMode = LightingMode.PerVertex;
            }
        }

        // One mesh with all the morphs.
        Mesh mesh = new Mesh();
        mesh.name = surface.name;

        model.getMeshes().add(mesh);

        int maxIteration;

        // The frame count comes from the file header, so each surface must hold at least that many
        // vertex frames for the index below to stay in range.
        if (animated && (header.frameCount > 1)) {
            maxIteration = header.frameCount;
        } else {
            maxIteration = 1;
        }

        // Construct geometry.
        GeometryIndexed rebuildMesh = null;

        for (int frame = 0; frame < maxIteration; ++frame) {
            VertexData currentFrame = new VertexData();
            currentFrame.positions = surface.frameVertices[frame];
            // Reset each pass but only read on frame 0, where it stays -1 if no material was made.
            int materialIndex = -1;

            if (frame > 0) {
                final Mesh temp = new Mesh();
                rebuildMesh.fillGeometry(temp, currentFrame, false);
                Array<GeometryData> geometries = mesh.getGeometries();

                // Add data to the morph.
                for (int i = 0; i < geometries.size(); ++i) {
                    GeometryData existingGeoData = geometries.get(i);
                    VertexData existingVData = existingGeoData.getVertices();

                    // Get the corresponding vertex data from the temporary mesh (this is a morph frame).
                    GeometryData tempGeoData = temp.getGeometries().get(i);
                    VertexData tempVData = tempGeoData.getVertices();
                    tempVData.texCoords = existingVData.texCoords;

                    // Update the base mesh.
                    existingVData.morph.addFrame(frame, tempVData);
                }

            } else {
                // Create material first time around.
                if ((surface.shaders.length > 0) && surface.shaders[0].contains("/")) {
                    String texName = surface.shaders[0];

                    // Save the morph with a material.
                    Map diffuse = new Map(Map.MapType.Diffuse);
                    diffuse.setTexture(model.assets, settings.textureName(texName));
                    MaterialStandard prototype = new MaterialStandard(ModelReaderSettings.materialName(texName, true, true));
                    prototype.getSurfaceDefault().getMapList().put(diffuse);
                    // An equal material already on the model is reused, and the new prototype's
                    // asset references are released instead of being added.
                    int indexOfPrototype = model.indexOfMaterial(prototype);

                    if (indexOfPrototype >= 0) {
                        // Fast forward, does not add to list. Release immaterial asset.
                        materialIndex = indexOfPrototype;
                        prototype.unreferenceAssets();
                    } else {
                        // First instance.
                        materialIndex = model.getNumMaterials();
                        model.addMaterial(prototype);
                    }
                }

                // Full data creation (first frame).
                currentFrame.texCoords = surface.texCoords;
                rebuildMesh = new GeometryIndexed(lightingMode, true);
                // The same triangle array serves as both vertex and texture indices, because each
                // vertex here has exactly one UV.
                rebuildMesh.setFaces(surface.triangles, surface.triangles, null, null, true, materialIndex);
                rebuildMesh.fillGeometry(mesh, currentFrame, false);

                // Setup morph data for all meshes belonging to this triangles/textures set.
                if (animated && (maxIteration > 1)) {
                    // base is defined by the first mesh.
                    Array<GeometryData> geometries = mesh.getGeometries();

                    for (int i = 0; i < geometries.size(); ++i) {
                        GeometryData existingGeoData = geometries.get(i);
                        VertexData existingVData = existingGeoData.getVertices();

                        VertexData newGeoData = new VertexData();
                        newGeoData.texCoords = existingVData.texCoords;
                        newGeoData.morph = new MorphData();

                        // The first morph position is the one defined in the existing data.
                        newGeoData.morph.addFrame(0f, existingVData);

                        // Replace the existing vertex data.
                        geometries.set(i, existingGeoData.with(newGeoData));
                    }
                }
            }
        }
    }

    /**
     * Attach a model upper / lower part to another, as defined by the shared tag.
     * @param parent is the parent model.
     * @param attach is the model to attach.
     * @param tagName is the tag name to use.
     * @param tagMap is the tag map.
     */
    public final void attachTag(Model parent, Model attach, String tagName, HashMap<Model, Md3Tag[][]> tagMap) {
        // Get the tag from the tag data.
        Md3Tag[][] tagPosition = tagMap.get(parent);

        for (int i = 0; i < tagPosition[0].length; ++i) {
            if (tagPosition[0][i].name.equals(tagName)) {
                // Tag found, save it.
                parent.addChild(attach);
                int transformsCount;

                // Copies one transform per frame when animated, otherwise only frame 0's.
                if (settings.animated) {
                    transformsCount = tagPosition.length;
                } else {
                    transformsCount = 1;
                }

                // An existing keyframe set is kept and written into frame by frame; a new one is
                // sized to the frame count used below.
                if (attach.getTransforms() == null) {
                    attach.setTransforms(new KeyFrame<>(transformsCount));
                }

                Transform transform;

                for (int frame = 0; frame < transformsCount; ++frame) {
                    transform = new Transform();
                    // Each frame gets its own Transform copy, so the stored tag data is not shared
                    // with the child.
                    transform.set(tagPosition[frame][i].transform);
                    attach.getTransforms().insert(frame, transform);
                }

                // Called after the keyframes are filled, so the child picks up the new transforms.
                attach.onAnimationChanged();
                break;
            }
        }
    }

    /**
     * Builds a diffuse material from the texture name, reuses an equal one already on the model
     * (releasing the new one's assets), and sets its index as the material key of every geometry
     * in the mesh.
     */
    private void applyShader(Model model, Mesh mesh, String texName) {
        // Apply the texture to the matching mesh.
        Map diffuse = new Map(Map.MapType.Diffuse);
        diffuse.setTexture(model.assets, settings.textureName(texName));
        MaterialStandard material = new MaterialStandard(ModelReaderSettings.materialName(texName, true, true));
        material.getSurfaceDefault().getMapList().put(diffuse);

        // Reuse material if possible.
        int materialIndex = model.indexOfMaterial(material);

        if (materialIndex < 0) {
            materialIndex = model.getNumMaterials();
            model.addMaterial(material);
        } else {
            material.unreferenceAssets();
        }

        // Bind geometry and material.
        Array<GeometryData> geom = mesh.getGeometries();

        for (GeometryData data : geom) {
            data.setMaterialKey(materialIndex);
        }
    }
}
