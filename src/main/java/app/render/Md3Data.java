/*
 * Holds the parsed parts of a keyframed model (header, texture names, one UV set, triangle indices
 * and per-frame vertex positions) and turns them into a single morph mesh on a Model. The nested
 * classes each read their own part from a ByteInputStream in a fixed field order, and they scale
 * or remap values as they read them. buildModel needs header, texCoords, faces and frames filled
 * before it runs, and it needs textureNames too when the header reports materials. When
 * settings.animated is set, it first derives named animation ranges from the frame names. It then
 * builds geometry from frame 0 and adds each later frame as a morph key.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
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
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * All fields are public or package-visible and are assigned from outside; nothing here reads them
 * from a stream.
 */
public final class Md3Data {
    public Md3Header header; // The header data.
    public String[] textureNames; // The texture names (shaders).
    public Md3TexCoords texCoords; // The list of UV texture coordinates, one set for all frames.
    public Md3Faces faces; // The vertex indices list, one set for all frames.
    public Md3Frame[] frames; // The frames of animation.

    /**
     * Process the file data in this object (prepare it) for consumption by the models.
     * @param model is the model to feed.
     * @param settings are the model reader settings.
     */
    public final void buildModel(Model model, ModelReaderSettings settings) {
        model.setCullBackFace(true, true);
        boolean animated;

        // Build bind pose/anims.
        if (animated = settings.animated) {
            // Build animations.
            Animation parentAnim = null;
            String lastName = null;

            // Each frame is placed at i / 5 seconds, so frame 7 lands at 1.4; the morph keys use
            // the same spacing, which keeps animation ranges and morph frames aligned.
            for (int i = 0, to = header.frameCount; i < to; ++i) {
                float time = i / 5f;
                // Count digits to see the name.
                String name = frames[i].name;
                String part = name;

                // Only the last two characters are checked, and the first digit found cuts the
                // name there: "run12" finds '1' at index 3 and gives "run", "run5" skips 'n' and
                // cuts at '5' giving "run", and "walk" has no digit so the name stays whole.
                for (int ic = name.length() - 2, to2 = name.length(); ic < to2; ++ic) {
                    if (Character.isDigit(name.charAt(ic))) {
                        part = name.substring(0, ic);
                        break;
                    }
                }

                // Consecutive frames that share a prefix only push the current animation's end
                // forward; for example, "stand01", "stand02", "walk01" give stand from 0 to 0.2
                // and walk starting at 0.4. A prefix that comes back after a different one starts
                // a second Animation with the same name.
                if ((lastName != null) && part.equals(lastName)) {
                    parentAnim.end = time;
                } else {
                    // Visual animation found.
                    parentAnim = new Animation();
                    parentAnim.name = part;
                    parentAnim.start = time;
                    parentAnim.end = time;
                    // The loop point is the start of the range, and the loop duration of 0.2
                    // equals one frame step of 1/5.
                    parentAnim.loop = time;
                    parentAnim.loopDuration = 0.2f;
                    model.addAnimation(parentAnim);
                }

                lastName = part;
            }

            // The first range found becomes the active animation, which only happens when at least
            // one frame was read.
            if (model.getNumAnimations() > 0) {
                model.getAnimationContext().setAnimation(model.getAnimation(0));
            }
        }

        LightingMode lightingMode = settings.lighting;

        // Default lighting resolves from the smoothing angle: any positive angle picks
        // SmoothAngle, while zero or a negative angle picks PerVertex.
        if (lightingMode == LightingMode.Default) {
            if (settings.lightingSmoothAngle > 0f) {
                lightingMode = LightingMode.SmoothAngle;
            } else {
                lightingMode = LightingMode.PerVertex;
            }
        }

        // One mesh with all the morphs.
        Mesh mesh = new Mesh();
        mesh.name = "morph";

        model.getMeshes().add(mesh);

        int maxIteration;

        // Later frames are only walked for animated models with more than one frame; otherwise
        // only frame 0 is turned into geometry.
        if (animated && (header.frameCount > 1)) {
            maxIteration = header.frameCount;
        } else {
            maxIteration = 1;
        }

        // Construct geometry.
        int materialIndex = -1;
        // Created on frame 0 and reused for every later frame, so each morph frame is built with
        // the same face layout; the frame > 0 branch depends on frame 0 having set it.
        GeometryIndexed rebuildMesh = null;

        for (int frame = 0; frame < maxIteration; ++frame) {
            VertexData currentFrame = new VertexData();
            currentFrame.positions = frames[frame].vertices;

            if (frame > 0) {
                final Mesh temp = new Mesh();
                // The later frame is built into a throwaway mesh, and its geometries are matched
                // to the base mesh by index, so both must come out in the same count and order.
                rebuildMesh.fillGeometry(temp, currentFrame, false);
                Array<GeometryData> geometries = mesh.getGeometries();

                // Add data to the morph.
                for (int i = 0; i < geometries.size(); ++i) {
                    GeometryData existingGeoData = geometries.get(i);
                    VertexData existingVData = existingGeoData.getVertices();

                    // Get the corresponding vertex data from the temporary mesh (this is a morph frame).
                    GeometryData tempGeoData = temp.getGeometries().get(i);
                    VertexData tempVData = tempGeoData.getVertices();
                    // Morph frames share the base UVs instead of carrying their own.
                    tempVData.texCoords = existingVData.texCoords;

                    // Update the base mesh.
                    existingVData.morph.addFrame(frame / 5f, tempVData);
                }
            } else {
                // Create material first time around.
                if (header.materialCount > 0) {
                    Map diffuse = new Map(Map.MapType.Diffuse);
                    // Only the first texture name is used, even when the header counts more
                    // materials.
                    diffuse.setTexture(model.assets, settings.textureName(textureNames[0]));
                    MaterialStandard prototype = new MaterialStandard(ModelReaderSettings.materialName(textureNames[0], true, true));

                    // Cuts the material name at its last dot, for example "skin.tga" becomes
                    // "skin".
                    if (prototype.getName().contains(".")) {
                        prototype.setName(prototype.getName().substring(0, prototype.getName().lastIndexOf(".")));
                    }

                    prototype.getSurfaceDefault().getMapList().put(diffuse);
                    // The count is read before adding, so it equals the index the new material
                    // takes.
                    materialIndex = model.getNumMaterials();
                    model.addMaterial(prototype);
                }

                // Full data creation (first frame).
                currentFrame.texCoords = texCoords.coords;
                rebuildMesh = new GeometryIndexed(lightingMode, !animated);
                // The vertex and texture index lists are kept separate, matching the two lists
                // read by Md3Faces.
                rebuildMesh.setFaces(faces.vertexIndices, faces.texIndices, null, null, true, materialIndex);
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
     * Reads six shorts per triangle: three vertex indices, then three texture indices. Both lists
     * are stored as first, third, second, which reverses the winding, so triangle (4, 5, 6) is
     * stored as 4, 6, 5.
     */
    public static final class Md3Faces {
        final int[] vertexIndices; // The vertex index, flipping direction.
        final int[] texIndices; // The texture index, flipping direction.

        public Md3Faces(ByteInputStream in, int triangleCount) throws IOException {
            vertexIndices = new int[triangleCount * 3];
            texIndices = new int[triangleCount * 3];
            int idx = 0;

            for (int i = 0; i < triangleCount; ++i) {
                short x = in.readShort();
                short y = in.readShort();
                short z = in.readShort();

                short u = in.readShort();
                short v = in.readShort();
                short w =  in.readShort();

                vertexIndices[idx] = x; vertexIndices[(idx) + 1] = z; vertexIndices[(idx) + 2] = y;
                texIndices[idx] = u; texIndices[(idx) + 1] = w; texIndices[(idx) + 2] = v;
                idx += 3;
            }
        }
    }

    /**
     * Reads two shorts per vertex and divides them by the header's texture size, flipping v. With
     * a 256 by 256 texture, the pair (64, 64) becomes (0.25, 0.75).
     */
    public static final class Md3TexCoords {
        final Vec2Array coords;

        public Md3TexCoords(ByteInputStream in, Md3Header header) throws IOException {
            int vertexCount = header.vertexCount;
            Vec2 temp = new Vec2();
            coords = new Vec2Array(vertexCount);

            for (int i = 0; i < vertexCount; ++i) {
                float u = in.readShort();
                float v = in.readShort();
                temp.set(u / header.textureWidth, 1f - (v / header.textureHeight));
                coords.set(i, temp);
            }
        }
    }

    /**
     * Reads three scale floats, three translate floats and a 16-byte name, then four bytes per
     * vertex, of which the fourth is skipped.
     */
    public static final class Md3Frame {
        String name;
        Vec3Array vertices;

        public Md3Frame(ByteInputStream in, int vertexCount) throws IOException {
            float[] scale = {in.readFloat(), in.readFloat(), in.readFloat()};
            float[] translate = {in.readFloat(), in.readFloat(), in.readFloat()};
            name = in.readStringNullTerminatedFixedLength(16);

            Vec3 temp = new Vec3();

            vertices = new Vec3Array(vertexCount);

            for (int i = 0; i < vertexCount; ++i) {
                int x = in.readByte();
                int y = in.readByte();
                int z = in.readByte();
                in.readByte();
                // Each axis is scaled and translated, then the axes are reordered to (x, z, -y).
                // With scale 1 and translate 0, the bytes (2, 3, 4) become (2, 4, -3).
                temp.set(x * scale[0] + translate[0], z * scale[2] + translate[2], -(y * scale[1] + translate[1]));
                vertices.set(i, temp);
            }
        }
    }

    /**
     * Reads 17 ints in order and discards five of them: the first, the fifth, the tenth and the
     * last two. The offsets and tag fields are kept but buildModel does not read them.
     */
    public static final class Md3Header {
        public int version;
        int textureWidth;
        int textureHeight;

        public int materialCount;

        public int triangleOffset;
        int vertexCount;
        public int texCoordOffset;

        public int frameCount;
        public int vertexOffset;
        public int tagOffset;
        public int tagCount;
        public int surfaceOffset;

        public Md3Header(ByteInputStream in) throws IOException {
            in.readInt();
            version = in.readInt();

            // Read texture dimensions.
            textureWidth = in.readInt();
            textureHeight = in.readInt();

            in.readInt();

            materialCount = in.readInt();

            triangleOffset = in.readInt();
            vertexCount = in.readInt();
            texCoordOffset = in.readInt();

            in.readInt();
            frameCount = in.readInt();
            vertexOffset = in.readInt();
            tagOffset = in.readInt();
            tagCount = in.readInt();
            surfaceOffset = in.readInt();
            in.readInt();
            in.readInt();
        }
    }
}
