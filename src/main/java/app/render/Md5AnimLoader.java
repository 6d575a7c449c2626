/*
 * Parses a text skeletal-animation file whose header must declare MD5Version 10 into an AnimData,
 * then turns that into a Motion of per-joint keyframes. load reads top-level keywords and nested
 * brace sections, filling joint hierarchy, base-frame transforms and per-frame component arrays.
 * Any parse exception or failed isConsistent check makes it return null. toMotion then applies
 * each frame's animated components on top of the base frame, joint by joint, and inserts one
 * transform key per joint per frame.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

public final class Md5AnimLoader {
    public final ModelReaderSettings settings;

    public Md5AnimLoader(ModelReaderSettings settings) {
        this.settings = settings;
    }

    /**
     * Skips whole lines until one starts with the MD5Version token, then requires its integer to
     * be 10; if the token never appears the version stays -1 and the IOException reports -1.
     */
    public static final void checkVersion(FileTokenizer reader)
            throws IOException {
        int version = -1;
        while (reader.hasMoreTokens()) {
            String token = reader.nextString();
            if ("MD5Version".equals(token)) {
                version = reader.nextInt();
                reader.ignoreLine();
                break;
            }
            reader.ignoreLine();
        }
        if (version != 10)
            throw new IOException("Wrong version: " + version);
    }

    public static final AnimData load(ModelReaderSettings settings, Model model, Stream stream) {
        // The stream location is registered with the model's assets before the tokenizer is
        // opened.
        settings.registerPath(model.assets, stream.getLocation());

        AnimData animData;
        try {
            FileTokenizer reader;
            reader = new FileTokenizer(stream);
            reader.open();
            settings.fireStreamAccess_(stream);
            try {
                animData = new AnimData();
                checkVersion(reader);
                // Depth of braces at the outer level; keywords are only read at depth 0, so values
                // inside unknown blocks are skipped.
                int braces = 0;
                while (reader.hasMoreTokens()) {
                    String token = reader.nextString();
                    if (token.equals("//")) {
                        reader.ignoreLine();
                    } else if (token.equals("{")) {
                        braces++;
                    } else if (token.equals("}")) {
                        // A closing brace with no matching opener ends parsing early instead of
                        // making the depth negative.
                        if (--braces < 0)
                            break;
                    } else if (braces == 0) {
                        // The command line value is consumed and discarded so its words are not
                        // taken as keywords.
                        if ("commandline".equals(token))
                            reader.nextStringWithSpace(null);
                        else if ("numFrames".equals(token))
                            animData.frames = new float[reader.nextInt()][];
                        else if ("baseframe".equals(token)) {
                            // Each "( px py pz ) ( qx qy qz )" entry fills baseFrame in order;
                            // baseFrame must already exist from numJoints.
                            int frame = 0;
                            int bebraces = 0;
                            while (reader.hasMoreTokens()) {
                                token = reader.nextString();
                                if (token.equals("//")) {
                                    reader.ignoreLine();
                                } else if (token.equals("{")) {
                                    bebraces++;
                                } else if (token.equals("}")) {
                                    // Depth drops to zero only at the section's own closing brace,
                                    // which ends this inner loop.
                                    if (--bebraces <= 0)
                                        break;
                                } else if (bebraces == 1 && token.equals("(")) {
                                    float px = reader.nextFloat();
                                    float py = reader.nextFloat();
                                    float pz = reader.nextFloat();
                                    // Skips the two tokens between the position triple and the
                                    // rotation triple.
                                    reader.ignoreToken();
                                    reader.ignoreToken();
                                    float qx = reader.nextFloat();
                                    float qy = reader.nextFloat();
                                    float qz = reader.nextFloat();
                                    // Only x, y and z are stored, so w is rebuilt as the negative
                                    // root of what remains of unit length, clamped to 0; for
                                    // example qx 0.6, qy 0, qz 0 gives 1 - 0.36 = 0.64 and qw
                                    // -0.8.
                                    float qw = 1.0f - qx * qx - qy * qy - qz * qz;
                                    qw = qw <= 0.0f ? 0.0f : -MathFunc.sqrt(qw);
                                    Quat rotation = new Quat(qx, qy, qz, qw);
                                    reader.ignoreToken();
                                    Transform transform;
                                    (transform = new Transform()).setPosition(new Vec3(px, py, pz));
                                    transform.setRotation(rotation);
                                    animData.baseFrame[frame] = transform;
                                    frame++;
                                }
                            }
                        } else if ("frame".equals(token)) { // skeleton animation
                            int frameIndex = -1;
                            // Each frame row has numAnimatedComponents slots, so that count must
                            // be parsed first; extra values overflow the array and make load
                            // return null.
                            float[] frames = new float[animData.numAnimatedComponents];
                            int numFrames = 0;
                            int bebraces = 0;
                            while (reader.hasMoreTokens()) {
                                token = reader.nextString();
                                // The first token after the frame keyword is its index, read
                                // before the opening brace; an index outside numFrames throws and
                                // load returns null.
                                if (frameIndex == -1) {
                                    frameIndex = ParserUtils.parseInt(token);
                                    animData.frames[frameIndex] = frames;
                                } else if (token.equals("//")) {
                                    reader.ignoreLine();
                                } else if (token.equals("{")) {
                                    bebraces++;
                                } else if (token.equals("}")) {
                                    if (--bebraces <= 0)
                                        break;
                                } else if (bebraces == 1) {
                                    frames[numFrames++] = ParserUtils.parseFloat(token);
                                }
                            }
                        } else if ("numJoints".equals(token)) {
                            int numJoints = reader.nextInt();
                            animData.joints = new JointInfo[numJoints];
                            animData.baseFrame = new Transform[numJoints];
                        } else if ("frameRate".equals(token)) {
                            animData.frameRate = reader.nextInt();
                        } else if ("numAnimatedComponents".equals(token)) {
                            animData.numAnimatedComponents = reader.nextInt();
                        } else if ("hierarchy".equals(token)) {
                            int hierarchy = 0;
                            int bebraces = 0;
                            while (reader.hasMoreTokens()) {
                                token = reader.nextString();
                                if (token.equals("//")) {
                                    reader.ignoreLine();
                                } else if (token.equals("{")) {
                                    bebraces++;
                                } else if (token.equals("}")) {
                                    if (--bebraces <= 0)
                                        break;
                                } else if (bebraces == 1) {
                                    JointInfo joint = new JointInfo();
                                    // The already-read token is passed in as the start of the
                                    // joint name, followed by the parent index, component flags
                                    // and first component index.
                                    joint.name = reader.nextStringWithSpace(token);
                                    joint.parentIndex = reader.nextInt();
                                    joint.flags = reader.nextInt();
                                    joint.startIndex = reader.nextInt();
                                    animData.joints[hierarchy] = joint;
                                    hierarchy++;
                                }
                            }
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable e) {
            return null;
        }
        if (!isConsistent(animData))
            return null;
        // The result is named after the stream minus its last extension, so "walk.anim" becomes
        // "walk" and "a.b.c" becomes "a.b".
        animData.name = stream.getName();
        if (animData.name.contains(".")) {
            animData.name = animData.name.substring(0, animData.name.lastIndexOf("."));
        }
        return animData;
    }

    /**
     * Rejects data whose later indexing in toMotion could go out of bounds: missing arrays, null
     * rows or entries, mismatched joint counts, bad parent indices or component ranges.
     */
    private static boolean isConsistent(AnimData animData) {
        if (animData.joints == null || animData.baseFrame == null || animData.frames == null)
            return false;
        int numJoints = animData.joints.length;
        if (animData.baseFrame.length != numJoints)
            return false;
        // Components are checked against the shortest frame; with zero frames it stays at
        // Integer.MAX_VALUE and the range test always passes.
        int minComponents = Integer.MAX_VALUE;
        for (float[] frame : animData.frames) {
            if (frame == null)
                return false;
            minComponents = Math.min(minComponents, frame.length);
        }
        for (int i = 0; i < numJoints; i++) {
            JointInfo info = animData.joints[i];
            if (info == null || animData.baseFrame[i] == null)
                return false;
            if (info.parentIndex < -1 || info.parentIndex >= numJoints)
                return false;
            // The six low flag bits say which components a joint reads; flags 56 and startIndex 4
            // read three values, so every frame needs at least 7. The long cast keeps the sum from
            // overflowing.
            int used = Integer.bitCount(info.flags & 63);
            if (info.startIndex < 0 || (used > 0 && (long) info.startIndex + used > minComponents))
                return false;
        }
        return true;
    }

    /**
     * Without a skeleton, joints are created from the parsed names; with one, the bind pose
     * hierarchy is duplicated and indexed by the parsed joint order.
     */
    public static Motion toMotion(AnimData animData, Skeleton skeleton) {
        JointMotion rig;
        if (skeleton == null) {
            Joint[] joints = new Joint[animData.joints.length];
            for (int i = 0; i < joints.length; i++) {
                joints[i] = new Joint(animData.joints[i].name);
            }
            rig = new JointMotion(animData.name, joints);
        } else {
            rig = skeleton.getBindPose().duplicateHierarchy(animData.name);
        }
        // Scratch position and rotation are refilled from the base frame for every joint before
        // animated values overwrite them.
        Vec3 position = new Vec3();
        Quat rotation = new Quat();
        Transform transform;
        for (int frameIndex = 0; frameIndex < animData.frames.length; frameIndex++) {
            float[] animFrame = animData.frames[frameIndex];
            // frameRate is a float, so this divides in floating point; frame 3 at 24 fps is 0.125
            // seconds.
            float time = frameIndex / animData.frameRate;
            for (int jointIndex = 0; jointIndex < animData.joints.length; jointIndex++) {
                Joint joint = rig.joints[jointIndex];
                JointInfo info = animData.joints[jointIndex];
                animData.baseFrame[jointIndex].getPosition(position);
                animData.baseFrame[jointIndex].getRotation(rotation);
                // Set flags consume consecutive values from startIndex in x, y, z, then rotation
                // x, y, z order; flags 9 with startIndex 10 take position.x from slot 10 and
                // rotation x from slot 11.
                int index = 0;
                if ((info.flags & 1) == 1) position.x = animFrame[info.startIndex + index++];
                if ((info.flags & 2) == 2) position.y = animFrame[info.startIndex + index++];
                if ((info.flags & 4) == 4) position.z = animFrame[info.startIndex + index++];
                float rx = rotation.getX();
                float ry = rotation.getY();
                float rz = rotation.getZ();
                float rw = rotation.getW();
                if ((info.flags & 8) == 8) rx = animFrame[info.startIndex + index++];
                if ((info.flags & 16) == 16) ry = animFrame[info.startIndex + index++];
                if ((info.flags & 32) == 32) rz = animFrame[info.startIndex + index++];
                // w is rebuilt whenever this joint read any component, position-only ones
                // included; with none read the base w stays.
                if (index > 0) {
                    rw = 1.0f - rx * rx - ry * ry - rz * rz;
                    rw = rw <= 0.0f ? 0.0f : -MathFunc.sqrt(rw);
                }
                rotation.set(rx, ry, rz, rw);
                (transform = new Transform()).setPosition(position);
                transform.setRotation(rotation);
                // The parent index is set again on every frame with the same value from the
                // hierarchy.
                joint.setParent(info.parentIndex);
                joint.keys.insert(time, transform);
            }
        }
        Animation animation = new Animation();
        animation.start = 0.0f;
        // The animation ends at the last frame's time; 25 frames at 24 fps end at 1.0, and
        // loopDuration is one frame interval.
        animation.end = (animData.frames.length - 1) / animData.frameRate;
        animation.loop = animation.start;
        animation.loopDuration = 1.0f / animData.frameRate;
        return new Motion(animation, rig);
    }

    /**
     * frames holds one row per frame, each of numAnimatedComponents values; frameRate is parsed as
     * an integer but kept as a float for the time divisions.
     */
    public static final class AnimData {
        String name;
        JointInfo[] joints;
        Transform[] baseFrame;
        float[][] frames;
        float frameRate;
        int numAnimatedComponents;

        AnimData() {}
    }

    /**
     * flags bits 1, 2 and 4 select animated position x, y, z and bits 8, 16 and 32 rotation x, y,
     * z; parentIndex -1 marks a root.
     */
    static final class JointInfo {
        String name = null;
        int parentIndex = -1;
        int flags;
        int startIndex;
    }

    /**
     * Weights sort by ascending bias; compareTo throws ClassCastException for any argument that is
     * not a Weight.
     */
    public static final class Weight implements Comparable {
        public int jointIndex = -1;
        public float bias = 0;
        public Vec3 position;

        @Override
        public final int compareTo(Object o) {
            Weight w = (Weight) o;
            return Float.compare(bias, w.bias);
        }
    }

    public static final class Vertex {
        public Vec2 uv;
        public int weightStart;
        public int weightCount;
    }

    public static final class ModelData {
        public Joint[] joints = null;
        public MeshData[] meshes = null;
    }

    public static final class MeshData {
        public String name = null;
        public Vertex[] vertices = null;
        public Weight[] weights = null;
        public int[] triangles = null;
        public SkinData skinData = null;
    }
}
