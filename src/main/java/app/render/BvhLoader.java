/*
 * Parses a BVH-style skeleton hierarchy and its motion data, then turns them into a model's
 * skeleton and animation. readJoint recursively walks the braced hierarchy and fills the shared
 * joints list in depth-first order, with each parent before its children. readMotion then reads
 * frameCount, frameTime and one row of channel values per frame, handing them out to the
 * non-end-site nodes in that same list order. buildModel must run last: it maps list indices to
 * Joint indices, builds a bind pose, and, if there are frames, keyframes an animation whose first
 * frame also overwrites the bind pose.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class BvhLoader {
    /**
     * One parsed joint or end site; frames holds one float array per motion frame, its values
     * ordered like channels.
     */
    static final class JointNode {
        String name;
        JointNode parent;
        boolean isEndSite;
        Vec3 offset;
        String[] channels;
        final Array<float[]> frames = new Array<>();
    }

    /**
     * List index doubles as the joint index in buildModel, including parent lookups through
     * indexOf.
     */
    private final Array<JointNode> joints = new Array<>();
    private int frameCount = 0;
    private float frameTime = 0.0F;

    /**
     * The node is appended before its body is read, so a parent always precedes its children in
     * joints. Keywords are acted on only at brace depth 1, and the method returns when a closing
     * brace brings the depth back to 0. If tokens run out first, the loop ends and the method
     * returns normally.
     */
    public final void readJoint(FileTokenizer reader, JointNode parent, String name, boolean isEndSite) throws IOException {
        JointNode joint = new JointNode();
        joint.name = name;
        joint.parent = parent;
        joint.isEndSite = isEndSite;
        joints.add(joint);
        int parenthesisCount = 0;

        while (reader.hasMoreTokens()) {
            String section;
            // A "#" token discards the rest of its line as a comment.
            if ((section = reader.nextString()).equals("#")) {
                reader.ignoreLine();
            } else if (section.equals("{")) {
                ++parenthesisCount;
            } else if (section.equals("}")) {
                // A "}" seen before any "{" drops the count from 0 to -1 and is rejected below.
                if (--parenthesisCount <= 0) {
                    if (parenthesisCount < 0) {
                        throw new IOException("Non closing bracket");
                    }

                    return;
                }
            } else if (parenthesisCount == 1) {
                if ("OFFSET".equals(section)) {
                    joint.offset = new Vec3(reader.nextFloat(), reader.nextFloat(), reader.nextFloat());
                } else {
                    int i;
                    if ("CHANNELS".equals(section)) {
                        // Zero is accepted and yields an empty channels array, so the joint then
                        // reads no motion values.
                        int channelCount = reader.nextInt();
                        if (channelCount < 0) {
                            throw new IOException("Invalid channel count: " + channelCount);
                        }

                        ArrayList<String> channelNames = new ArrayList<>();

                        for(i = 0; i < channelCount; ++i) {
                            if (!reader.hasMoreTokens()) {
                                throw new IOException("Unexpected end of channel list");
                            }

                            channelNames.add(reader.nextString());
                        }

                        joint.channels = channelNames.toArray(new String[0]);
                    } else if ("JOINT".equals(section)) {
                        // The recursive call consumes the child's whole braced block, so this
                        // level's brace count is unaffected.
                        this.readJoint(reader, joint, reader.nextString(), false);
                    } else if ("End".equals(section)) {
                        // skip the token following "End"
                        reader.nextString();
                        // End sites are named after their parent plus "End", for example "Hip"
                        // gives "HipEnd".
                        this.readJoint(reader, joint, new StringBuilder(String.valueOf(joint.name)).append("End").toString(), true);
                    }
                }
            }
        }

    }

    /**
     * Skips one token before the frame count and two before the frame time. If the count is zero
     * or negative, no frames are read.
     */
    public final void readMotion(FileTokenizer st) throws IOException {
        st.nextString();
        this.frameCount = st.nextInt();
        st.nextString();
        st.nextString();
        this.frameTime = st.nextFloat();

        for(int f = 0; f < this.frameCount; ++f) {
            FileTokenizer st2 = st;

            // Values are taken in joints-list order, which matches the order the CHANNELS lines
            // appeared in the hierarchy.
            for (JointNode jn : this.joints) {
                // end sites carry no channel data
                if (!jn.isEndSite) {
                    if (jn.channels == null) {
                        throw new IOException("Missing channels for joint " + jn.name);
                    }

                    float[] frame = new float[jn.channels.length];

                    for(int c = 0; c < frame.length; ++c) {
                        if (!st2.hasMoreTokens()) {
                            throw new IOException("Unexpected end of motion data");
                        }

                        frame[c] = st2.nextFloat();
                    }

                    jn.frames.add(frame);
                }
            }
        }

    }

    /**
     * The bind key at time 0 holds the node's offset as its position, or a default Transform when
     * no OFFSET was read.
     */
    public final void buildModel(Model model, ModelReaderSettings settings) {
        Joint[] joints = new Joint[this.joints.size()];

        Joint joint;
        for(int aindex = 0; aindex < joints.length; ++aindex) {
            JointNode node = (JointNode)this.joints.get(aindex);
            joint = new Joint(node.name);
            if (node.parent != null) {
                joint.setParent(this.joints.indexOf(node.parent));
            }

            Transform transform;
            if (node.offset != null) {
                transform = new Transform();
                transform.setPosition(node.offset);
                joint.keys.insert(0.0F, transform);
            } else {
                joint.keys.insert(0.0F, new Transform());
            }

            joints[aindex] = joint;
        }

        JointMotion pose = new JointMotion("bind-pose", joints);
        Skeleton skeleton = new Skeleton(pose);
        model.skeleton = skeleton;
        model.addAnimationBindPose();
        Vec3 position = new Vec3();
        Quat tmp1 = new Quat();
        Quat tmp2 = new Quat();
        if (this.frameCount > 0) {
            JointMotion aniJp = pose.duplicateHierarchy(settings.getDefaultSkinAnimName());

            for(int ji = 0; ji < aniJp.joints.length; ++ji) {
                JointNode jo = (JointNode)this.joints.get(ji);
                joint = aniJp.joints[ji];
                Joint bindJ = joints[ji];

                // Each frame starts from the joint's offset, so position channels replace only
                // their own axis. Rotation channels are converted from degrees and accumulated
                // into tmp1 in the order they are listed.
                for(int f = 0; f < this.frameCount; ++f) {
                    Transform tra = new Transform();
                    if (!jo.isEndSite) {
                        position.set(jo.offset);
                        tmp1.setIdentity();
                        float[] frame = (float[])jo.frames.get(f);

                        for(int c = 0; c < jo.channels.length; ++c) {
                            String cn = jo.channels[c];
                            float cv = frame[c];
                            if ("Xposition".equals(cn)) {
                                position.x = cv;
                            } else if ("Yposition".equals(cn)) {
                                position.y = cv;
                            } else if ("Zposition".equals(cn)) {
                                position.z = cv;
                            } else if ("Xrotation".equals(cn)) {
                                tmp2.setAxisAngle(Vec3.AXIS_X, MathFunc.toRadians(cv));
                                tmp1.multiply(tmp1, tmp2);
                            } else if ("Yrotation".equals(cn)) {
                                tmp2.setAxisAngle(Vec3.AXIS_Y, MathFunc.toRadians(cv));
                                tmp1.multiply(tmp1, tmp2);
                            } else if ("Zrotation".equals(cn)) {
                                tmp2.setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(cv));
                                tmp1.multiply(tmp1, tmp2);
                            }
                        }

                        tra.setPosition(position);
                        tra.setRotation(tmp1);
                    } else if (jo.offset != null) {
                        tra.setPosition(jo.offset);
                    }

                    // Keys are spaced by frameTime: with frameTime 0.04, frame 3 lands at 0.12.
                    joint.keys.insert((float)f * this.frameTime, tra);
                    if (f == 0) {
                        // the first frame also becomes the bind pose
                        Transform bindTransform = bindJ.keys.getValueAt(0);
                        bindTransform.set(tra);
                        bindJ.keys.setValueAt(0, bindTransform);
                    }
                }
            }

            Animation aa = new Animation();
            // End is the time of the last key: 50 frames at 0.04 give 49 × 0.04 = 1.96.
            aa.end = (float)(this.frameCount - 1) * this.frameTime;
            model.addAnimation(aa, aniJp);
        }

        // Joints are sorted before bind-pose matrices are built, and the model is remapped only
        // when sort returns a map.
        HashMap posK = skeleton.sort();
        skeleton.makeBindPoseMatrices();
        if (posK != null) {
            skeleton.applySort(model, posK);
        }

        // Index 1 is chosen whenever more than one animation exists, otherwise index 0.
        model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0));
    }
}
