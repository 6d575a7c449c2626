/*
 * Parses a binary MS3D model from a ByteInputStream into public arrays of vertices, triangles,
 * groups, materials and joints, plus an animation header. The constructor reads the header and
 * then each section in file order. Every inner class reads its own record from the shared stream
 * field inside its constructor, so records can only be built while that field is set, and it is
 * cleared once parsing ends. Joints depend on the animation header's frame rate, which is why that
 * header is read just before them. Two trailing sections, comments and extra per-vertex bone data,
 * are read only when bytes remain.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.KeyFramer;

import java.io.IOException;
import java.util.Arrays;

/**
 * MS3D format reader.
 */
public final class Ms3dFile {
    /** The vertex list. */
    public final Vertex[] vertices;
    /** The triangle list. */
    public final Triangle[] triangles;
    /** The group list. */
    public final Group[] groups;
    /** The material list. */
    public final Ms3dMaterial[] materials;
    /** The animation header. */
    public final AnimationHeader animationHeader;
    /** The joint list. */
    public final Joint[] joints;

    /**
     * Shared read position for the outer class and every inner record constructor; it is non-null
     * only while the constructor runs.
     */
    ByteInputStream stream;
    
    /**
     * Reads the whole file eagerly. It throws IOException when the header does not match, and
     * passes on any read failure from the stream, so no partly built instance is returned.
     */
    public Ms3dFile(ByteInputStream stream) throws IOException {
        this.stream = stream;
        // read header info
        Ms3dHeader header = new Ms3dHeader();
        // The ten magic bytes become text through the platform default charset and must match
        // exactly, and only version 4 is accepted.
        if (!new String(header.magic).equals("MS3D000000") || header.version != 4)
        {
            throw new IOException("Wrong MS3D format");
        }
        // process file
        vertices = readVertices();
        triangles = readTriangles();
        groups = readGroups();
        materials = readMaterials();
        // The animation header sits between materials and joints and must exist before readJoints,
        // because each Joint scales its key times by its fps.
        animationHeader = new AnimationHeader();
        joints = readJoints();
        // Comments come before the optional bone data in the stream, so they are consumed first.
        skipSections();
        readVertexBoneData();
        // After this, inner record constructors can no longer be used on this instance, since they
        // all read through the stream field.
        this.stream = null;
    }
    
    private Ms3dFile.Vertex[] readVertices() throws IOException {
        // Counts are unsigned 16-bit: the mask turns a raw short of -1 into 65535 rather than a
        // negative array size, and a count of zero gives an empty array.
        final int count = this.stream.readShort() & 0xFFFF;
        final Ms3dFile.Vertex[] vertices = new Ms3dFile.Vertex[count];
        for (int i = 0; i < count; i++) {
            // Each Vertex constructor consumes exactly one vertex record, so the loop walks the
            // section record by record.
            vertices[i] = new Ms3dFile.Vertex();
        }
        return vertices;
    }

    private Triangle[] readTriangles() throws IOException
    {
        // Same unsigned count rule as the vertices; each Triangle constructor reads one triangle
        // record.
        final int count = stream.readShort() & 0xFFFF;
        final Triangle[] triangles = new Triangle[count];
        for (int i = 0; i < count; i++) {
            triangles[i] = new Triangle();
        }
        return triangles;
    }
    
    private Group[] readGroups() throws IOException
    {
        final int count = stream.readShort() & 0xFFFF;
        final Group[] groups = new Group[count];
        for (int i = 0; i < count; i++)
        {
            groups[i] = new Group();
        }
        return groups;
    }
    
    private Ms3dMaterial[] readMaterials() throws IOException
    {
        final int count = stream.readShort() & 0xFFFF;
        final Ms3dMaterial[] materials = new Ms3dMaterial[count];
        for (int i = 0; i < count; i++)
        {
            materials[i] = new Ms3dMaterial();
        }
        return materials;
    }
    
    private Joint[] readJoints() throws IOException
    {
        final int count = stream.readShort() & 0xFFFF;
        final Joint[] joints = new Joint[count];
        for (int i = 0; i < count; i++)
        {
            joints[i] = new Joint();
        }
        return joints;
    }

    private void skipSections() throws IOException
    {
        // When no bytes remain, the file ends after the joints and both trailing sections are
        // treated as absent.
        if (stream.available() <= 0) { return; }

        // reads the comment subVersion
        // and skips the group, material, joint comments
        //-----------------------------------------------
        {
            int subVersion = stream.readInt();

            // Only comment sub-version 1 is handled; for any other value nothing after the
            // sub-version int is consumed here.
            switch (subVersion)
            {
                case 1:
                    // group comments
                    {
                        // Each of the three comment lists is a count followed by entries of index,
                        // length and that many text bytes; the index is read only to move past it.
                        int count = stream.readInt();
                        for (int i = 0; i < count; i++)
                        { // reads group index
                            stream.readInt();
                            // reads comment length
                            int commentLength = stream.readInt();
                            // skips the comment assumed that it is null terminated
                            if (commentLength > 0)
                            {
                                stream.skip(commentLength);
                            }
                        }
                    }

                    // material comments
                    {
                        int count = stream.readInt();
                        for (int i = 0; i < count; i++)
                        { // reads material index
                            stream.readInt();
                            // reads comment length
                            int commentLength = stream.readInt();
                            // skips the comment assumed that it is null terminated
                            if (commentLength > 0)
                            {
                                stream.skip(commentLength);
                            }
                        }
                    }

                    // joint comments
                    {
                        int count = stream.readInt();
                        for (int i = 0; i < count; i++)
                        { // reads joint index
                            stream.readInt();
                            // reads comment length
                            int commentLength = stream.readInt();
                            // skips the comment assumed that it is null terminated
                            if (commentLength > 0)
                            {
                                stream.skip(commentLength);
                            }
                        }
                    }

                    // reads model comment
                    {
                        // The model comment has its own sub-version, and its length and text are
                        // present only when that value is 1.
                        subVersion = stream.readInt();
                        if (subVersion == 1)
                        {
                            // reads comment length
                            int commentLength = stream.readInt();
                            // skips the comment assumed that it is null terminated
                            if (commentLength > 0)
                            {
                                stream.skip(commentLength);
                            }
                        }
                    }
                    break;
            }
        }
    }
    
    private void readVertexBoneData() throws IOException {

        // Without this section, each vertex keeps the single bone with weight 100 that its
        // constructor set.
        if (stream.available() <= 0) {
            return;
        }

        final int length = vertices.length;
        int subVersion;

        // reads subVersion
        subVersion = stream.readInt();

        // Sub-versions 1 and 2 share a layout of three extra bone indices and three weight bytes
        // per vertex; version 2 adds one int after each vertex.
        if (subVersion == 1 || subVersion == 2) {
            for (int i = 0; i < length; i++) {
                final Vertex vertex = vertices[i];
                // Slot 0 was already filled from the vertex record; these add up to three more
                // influences.
                vertex.boneIndices[1] = readBoneIndex();
                vertex.boneIndices[2] = readBoneIndex();
                vertex.boneIndices[3] = readBoneIndex();

                // read all of the bone weights
                vertex.boneWeights[0] = stream.readByte();
                vertex.boneWeights[1] = stream.readByte();
                vertex.boneWeights[2] = stream.readByte();
                // the last weight is the remainder up to 100
                vertex.boneWeights[3] = 100 - (vertex.boneWeights[0] + vertex.boneWeights[1] + vertex.boneWeights[2]);

                // Weights are percentages. For 60, 30 and 10 the fourth becomes 0. If the three
                // stored bytes are all 0, the fourth would be 100, so the full weight is put back
                // on slot 0, the bone from the vertex record, and the other slots are cleared.
                if (vertex.boneWeights[3] == 100) {
                    vertex.boneWeights[0] = 100;
                    vertex.boneWeights[1] = 0;
                    vertex.boneWeights[2] = 0;
                    vertex.boneWeights[3] = 0;
                }

                // The extra int is read only to keep the next vertex's record aligned.
                if (subVersion == 2) {
                    // read extra value
                    stream.readInt();
                }
            }
        }

        // replace 0xFF bone indeces with -1
        for (int i = 0; i < length; i++) {
            // This pass runs whatever the sub-version was, so any index still holding 0xFF ends as
            // -1, the same marker used for unused slots.
            final int[] ids = vertices[i].boneIndices;
            for (int j = 0; j < 4; j++) {
                if (ids[j] == 0xFF) {
                    ids[j] = -1;
                }
            }
        }
    }

    /**
     * Reads a bone index; 0xFF becomes -1.
     * 
     * @return the index.
     * @throws IOException
     */
    final int readBoneIndex() throws IOException {
        // For the comparison to match, readByte must return the byte as 255 rather than as a
        // negative value.
        int id = stream.readByte();
        if (id == 0xFF) {
            id = -1;
        }
        return id;
    }
    
    /**
     * Reads the fixed file header, ten magic bytes followed by an int version. It is an inner
     * class so that it can use the outer stream.
     */
    final class Ms3dHeader {
        final byte[] magic = new byte[10];
        final int version;

        public Ms3dHeader () throws IOException {
            stream.readBytes(magic, 0, magic.length);
            version = stream.readInt();

        }
    }
    
    /**
     * One vertex record: a flags byte, three position floats, one bone index byte and a
     * reference-count byte, read in that order.
     */
    public final class Vertex {
        public final Vec3 position;
        public final int[] boneIndices = new int[4];
        public final int[] boneWeights = new int[4];

        public Vertex () throws IOException {
            // Unused bone slots are marked -1 with weight 0, so a vertex starts with at most one
            // influence.
            Arrays.fill(boneIndices, -1);
            Arrays.fill(boneWeights, 0);

            // flags, not used
            stream.readByte();

            position = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());

            boneIndices[0] = readBoneIndex();
            // The single bone carries the full 100 percent until readVertexBoneData splits it.
            boneWeights[0] = 100;

            // reference count, not used
            stream.readByte();
        }
    }
    
    /**
     * One triangle record: a flags short, three unsigned vertex indices, three three-float
     * vectors, three s then three t texture coordinates, and then smoothing-group and group-index
     * bytes.
     */
    public final class Triangle {
        public final int[] indices = new int[3];
        private Vec3[] vertices = new Vec3[3];
        public final Vec2[] uvs = new Vec2[3];
        public final int smoothingGroup;
        
        public Triangle() throws IOException {
            // read flags, but not used
            stream.readShort();

            // read the 3 indices into the vertex list
            for (int i = 0; i < 3; i++) {
                // Indices point into the vertices array and are masked to 0..65535.
                indices[i] = stream.readShort() & 0xFFFF;
            }

            // read the vertices of the triangle
            for (int i = 0; i < 3; i++) {
                // The nine floats for the three corner vectors are kept only in the private array.
                vertices[i] = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
            }

            // read the texture coordinates for each vertex
            float[] s = new float[3];
            float[] t = new float[3];

            // All three s values come before all three t values in the stream, so they are
            // gathered separately and paired afterwards.
            for (int i = 0; i < 3; i++) {
                s[i] = stream.readFloat();
            }

            for (int i = 0; i < 3; i++) {
                // The t coordinate is flipped, so 0.25 in the file becomes 0.75.
                t[i] = 1.f - stream.readFloat();
            }

            for (int i = 0; i < 3; i++) {
                uvs[i] = new Vec2(s[i], t[i]);
            }

            // read smoothing group
            smoothingGroup = stream.readByte();

            // read group index
            stream.readByte();
        }
    }

    /**
     * A named list of triangle indices with one material index; the 32-byte name buffer becomes a
     * String only after all fields are read.
     */
    public final class Group {
        public final String name;
        public final int triangleCount;
        public final int[] triangleIndices;
        public final int materialIndex;

        public Group() throws IOException {
            final byte[] cname = new byte[32];

            // read flags, but not used
            stream.readByte();

            // read group name
            stream.readBytes(cname, 0, cname.length);

            // read number of associated triangles
            triangleCount = stream.readShort() & 0xFFFF;

            // read the triangleIndices enries
            triangleIndices = new int[triangleCount];

            for (int i = 0; i < triangleIndices.length; ++i) {
                // Each entry indexes the triangles array and is masked to 0..65535; triangleCount
                // equals the array length.
                triangleIndices[i] = stream.readShort() & 0xFFFF;
            }

            // read the material index
            materialIndex = stream.readByte();

            // convert C to java string
            name = ByteInputStream.nullTerminalString(cname);
        }
    }

    /**
     * A fixed-size material record: a 32-byte name, four RGBA colors of four floats each,
     * shininess, transparency, a mode byte and two 128-byte texture paths.
     */
    public final class Ms3dMaterial {
        public final String name;
        public final Color4 ambient;
        public final Color4 diffuse;
        public final Color4 specular;
        public final Color4 emissive;
        public final float shininess;
        public final float transparency;
        public final String diffuseMap;
        public final String alphaMap;

        public Ms3dMaterial() throws IOException {

            final byte[] cname = new byte[32];
            final byte[] cdiffuseMap = new byte[128]; // texture map
            final byte[] calphaMap = new byte[128]; // alpha map

            // read material name
            stream.readBytes(cname, 0, cname.length);

            // read material attributes
            ambient = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());

            diffuse = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());

            specular = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());

            emissive = new Color4(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());

            // read shininess
            shininess = stream.readFloat();

            // read transparancy
            transparency = stream.readFloat();

            // read mode but ignore
            stream.readByte();

            // The texture paths are fixed 128-byte buffers, converted with nullTerminalString in
            // the same way as the name.
            stream.readBytes(cdiffuseMap, 0, cdiffuseMap.length);
            stream.readBytes(calphaMap, 0, calphaMap.length);

            // convert C to java strings
            name = ByteInputStream.nullTerminalString(cname);
            diffuseMap = ByteInputStream.nullTerminalString(cdiffuseMap);
            alphaMap = ByteInputStream.nullTerminalString(calphaMap);
        }
    }

    /**
     * A bone with its parent's name, a rest transform and optional keyframed animation;
     * parentIndex is public and is not set by this constructor.
     */
    public final class Joint {

        /**
         * The outer instance, which readKeyData uses to reach the stream.
         */
        private Ms3dFile owner;

        public final String name;
        public final String parentName;
        public final Transform transform;
        public int parentIndex;

        private final int rotationKeyCount;
        private final int positionKeyCount;

        public KeyFrame<Transform> animation;

        public Joint() throws IOException {
            owner = Ms3dFile.this;

            final byte[] cname = new byte[32];
            final byte[] cparentName = new byte[32];
            final KeyFramer keyFramer = new KeyFramer();

            // not used
            stream.readByte();

            // read joint name
            stream.readBytes(cname, 0, cname.length);

            // read parent joint name
            stream.readBytes(cparentName, 0, cparentName.length);

            // read rotation and position
            final Vec3 rotation = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());
            final Vec3 position = new Vec3(stream.readFloat(), stream.readFloat(), stream.readFloat());

            // read keyframe data
            rotationKeyCount = stream.readShort();
            positionKeyCount = stream.readShort();

            // read rotation key frames
            for (int i = 0; i < rotationKeyCount; ++i) {
                // Each rotation key is a time and three Euler angles, turned into a quaternion in
                // Z-Y-X order.
                final KeyData<Vec3> keyData = readKeyData();
                final Quat quat = new Quat().setAnglesZYX(keyData.value.x, keyData.value.y, keyData.value.z);
                // Key times are scaled by the file's fps, so a key at 0.5 with fps 24 is stored
                // under 12.
                keyFramer.rotMap.put(keyData.time * animationHeader.fps, quat);
            }

            // read translation key frames
            for (int i = 0; i < positionKeyCount; ++i) {
                // Position keys follow all the rotation keys and store the raw vector.
                final KeyData<Vec3> keyData = readKeyData();
                keyFramer.posMap.put(keyData.time * animationHeader.fps, keyData.value);
            }

            // Rotation and position are set only when they differ from identity and zero, so a
            // joint at rest at the origin keeps a default Transform.
            this.transform = new Transform();
            final Quat quat = new Quat().setAnglesZYX(rotation.x, rotation.y, rotation.z);
            if (!quat.isIdentity()) {
                transform.setRotation(quat);
            }
            if (!position.isZeroVector()) {
                transform.setPosition(position);
            }

            // convert C to java strings
            name = ByteInputStream.nullTerminalString(cname);
            parentName = ByteInputStream.nullTerminalString(cparentName);

            // build key frame
            animation = keyFramer.buildKeyFrame();
            // An empty result is stored as null, so callers can test animation for null to find
            // joints without keys.
            if (animation != null && animation.isEmpty()) {
                animation = null;
            }
        }

        /**
         * Reads one key as a time float followed by three value floats.
         */
        private KeyData<Vec3> readKeyData() throws IOException {
            float time = owner.stream.readFloat();
            Vec3 value = new Vec3(owner.stream.readFloat(), owner.stream.readFloat(), owner.stream.readFloat());
            return new KeyData<>(time, value);
        }
    }
    
    /**
     * Reads the fps float used for joint key times, then a current-time float and a total-frame
     * int that are only consumed.
     */
    public final class AnimationHeader {
        /** The fps. */
        public float fps;

        public AnimationHeader () throws IOException {
            // read animation fps
            fps = stream.readFloat();

            // read current time in current fps
            stream.readFloat();

            // read number of total frames
            stream.readInt();
        }
    }
}
