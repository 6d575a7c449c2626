/*
 * Holds the animation side of a scene loader: lookup tables for keywords and interpolation,
 * per-item animation tracks, bones grouped into skeleton groups, and muscle constraints that move
 * joints. The compose method builds an AnimationTrack's result timeline from its own source keys.
 * When a parent timeline is given, it is sampled at each key's time and combined with the key.
 * PoseCopier and Muscle then read and adjust those result timelines, so compose must have run on
 * the tracks they touch. Skeleton holds the list of BoneGroups, and each group keeps its bones,
 * muscles and sub-groups.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Circle;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

final class LwoAnimation
{

    /**
     * Pairs a key time with a pivot and a transform; the transform starts as a fresh Transform
     * while pivot starts null.
     */
    static final class KeyTransform
    {
        Vec3 pivot;
        float time;
        Transform transform = new Transform();
    }


    enum InterpolationType
    {
        TCB,
        Hermite,
        Bezier1D,
        Linear,
        Stepped,
        Bezier2D,
        UNKNOWN;

        /**
         * Maps a stored interpolation index onto a constant. Values 0 to 5 follow declaration
         * order, so 3 gives Linear. Any other value, negatives included, gives UNKNOWN instead of
         * throwing.
         */
        static InterpolationType fromIndex(final int id)
        {
            switch (id)
            {
                case 0: return TCB;
                case 1: return Hermite;
                case 2: return Bezier1D;
                case 3: return Linear;
                case 4: return Stepped;
                case 5: return Bezier2D;
            }
            return UNKNOWN;
        }
    }

    static final class EnvelopeData
    {
        float min;
        float[] values;
        float max;
    }


    /**
     * The constants from INTEGER on are not scene keywords. They are the token classes that
     * fromToken returns for all-digit, empty and unrecognised tokens.
     */
    enum SceneKeyword
    {
        LWSC,
        PreviewFirstFrame,
        CurrentFrame,
        PreviewLastFrame,
        FramesPerSecond,
        LoadObjectLayer,
        ObjectMotion,
        NumChannels,
        Channel,
        Envelope,
        Key,
        Behaviors,
        ParentItem,
        AddBone,
        BoneName,
        BoneRestPosition,
        BoneRestDirection,
        BoneRestLength,
        BoneWeightMapName,
        BoneMotion,
        GoalObject,
        BoneMuscleFlex,
        BoneMuscleFlexParent,
        AddNullObject,

        INTEGER,
        EMPTY,
        UNKNOWN,;

        /**
         * Classifies one token, testing in this order: empty, then all ASCII digits, then an
         * exact, case-sensitive constant name. For example "30" gives INTEGER, while "-1" and
         * "1.5" fail both the digit test and the name lookup and give UNKNOWN. "Envelope" gives
         * Envelope.
         */
        static SceneKeyword fromToken(final String token)
        {
            if (token.equals(""))
            {
                return SceneKeyword.EMPTY;
            }

            boolean allDigits = true;
            for (int i = 0; i < token.length(); ++i)
            {
                final char c = token.charAt(i);
                if (c < '0' ||
                    c > '9')
                {
                    allDigits = false;
                    break;
                }
            }
            if (allDigits)
            {
                return SceneKeyword.INTEGER;
            }

            // valueOf throws IllegalArgumentException for a name that matches no constant;
            // catching it turns any unknown word into UNKNOWN.
            try
            {
                return SceneKeyword.valueOf(token);
            }
            catch (final Exception e)
            {
                return SceneKeyword.UNKNOWN;
            }

        }
    }


    /**
     * A callback handed a timeline to rewrite; a Bone may hold one in poseApplier.
     */
    interface PoseApplier
    {
        void apply(KeyFrame<Transform>k);
    }


    /**
     * Pairs the keys read for an item (source) with the timeline derived from them (result);
     * result stays null until compose runs.
     */
    static class AnimationTrack
    {
        KeyFrame<Transform> source;
        KeyFrame<Transform> result;

        /**
         * Rebuilds result from scratch, with one cloned key per source key. When parentAnim is
         * given, the parent timeline is sampled at the key's time through one reused KeyRange. The
         * key's transform is then replaced by Transform.multiply of the parent value and the key's
         * own value. So a key at time 2.0 is combined with the parent's value at 2.0, even if the
         * parent has no key there. With a null parent, result holds the cloned source keys
         * unchanged.
         */
        final void compose(final KeyFrame<Transform> parentAnim)
        {
            final KeyRange<Transform> nextKeyRange = new KeyRange<>();

            final int numKeys = source.size();
            result = new KeyFrame<>(numKeys);

            for (int i = 0; i < numKeys; ++i)
            {
                final KeyData kd = source.getIndex(i).clone();

                // Prepend parent transforms.
                if (parentAnim != null)
                {
                    parentAnim.getKeyRange(nextKeyRange, kd.time);
                    final Transform decendantLocal = nextKeyRange.getValue();

                    ((Transform)kd.value).multiply(decendantLocal, (Transform)kd.value);
                }

                // Add keyData to resulting timeline.
                result.insert(kd);

            }
        }
    }


    /**
     * The indices default to -1 and the names to null until they are filled in. Muscle.solve reads
     * children and takes its first entry.
     */
    static final class Bone extends AnimationTrack
    {
        int boneIndex = -1;
        int parentIndex = -1;
        int keyIndex = -1;
        float restLength;
        String boneName = null;
        String parentName = null;
        boolean flexed = false;
        PoseApplier poseApplier = null;
        Array<Bone> children = new Array<>();
    }


    /**
     * Overwrites a pose with the animation of one bone group, found by boneIndex in the skeleton's
     * groups list.
     */
    static final class PoseCopier implements PoseApplier
    {
        private Skeleton skeleton;
        private int boneIndex;
        PoseCopier(final Skeleton skeleton, final int boneIndex)
        {
            this.skeleton = skeleton;
            this.boneIndex = boneIndex;

        }
        /**
         * For each key of the pose, samples the group's result timeline at that key's time and
         * copies the sampled transform into the key. The pose keeps its own key times but takes
         * the group's values. The group's result must already have been built by compose.
         */
        @Override public final void apply(final KeyFrame<Transform> pose)
        {
            final KeyRange<Transform> nextKeyRange = new KeyRange<Transform>();

            final BoneGroup group = skeleton.groups.get(boneIndex);
            final int numKeys = pose.size();

            for (int i = 0; i < numKeys; ++i)
            {
                final KeyData kd = pose.getIndex(i);
                group.result.getKeyRange(nextKeyRange, kd.time);
                final Transform pivot = (Transform) nextKeyRange.getValue();
                final Transform frameTransform = (Transform)kd.value;
                frameTransform.set(pivot);
                pose.setIndex(i, kd);
            }
        }
    }


    /**
     * Skeleton.findGroup matches name by suffix. childBones starts null while the other lists
     * start empty.
     */
    static final class BoneGroup extends AnimationTrack
    {
        String name = null;
        int index = -1;
        int depth = -1;
        Array<Bone> bones = new Array<>();
        Array<Bone> childBones = null;
        Array<Muscle> muscles = new Array<>();
        Array<BoneGroup> subGroups = new Array<>();
        /**
         * Linear search that returns the first bone whose boneName equals name exactly, or null
         * when none does.
         */
        final Bone findBone(final String name) {
            for (Bone bone : bones) {
                if (bone.boneName.equals(name)) {
                    return bone;
                }
            }
            return null;
        }
    }


    /**
     * A constraint between a bone and its parent bone. Key by key, it moves the parent's joint
     * onto a point that both rest lengths can reach and turns both bones toward that point.
     */
    static final class Muscle
    {
        private Bone bone;
        private Bone parent;
        boolean done;

        Muscle(final Bone bone, final Bone parent)
        {
            this.bone = bone;
            this.parent = parent;
        }

        /**
         * Returns at once when done is set. Walks every key index of bone.result and reads the
         * same index from the parent's result and from the first child's result. The parent and
         * child timelines must therefore have at least as many keys as bone.result and line up
         * index by index.
         */
        final void solve()
        {
            if (done) return;

            // The parent's first child gives the far joint; a parent without children cannot be
            // solved, so this throws.
            if (parent.children.isEmpty()){
                throw new RuntimeException("Muscle: bone child missing.");
            }
            final Bone child = parent.children.get(0);

            final Vec3 p = new Vec3();
            final Vec3 a = new Vec3();
            final Vec3 b = new Vec3();
            final Quat q = new Quat();
            final Quat r = new Quat();

            final int numKeys = bone.result.size();
            for (int i = 0; i < numKeys; ++i)
            {
                final Transform t = bone.result.getValueAt(i);
                final Transform pivotTransform = (Transform)parent.result.getValueAt(i);
                final Transform childTransform = (Transform)child.result.getValueAt(i);

                final Vec3 boneOrigin = t.getPosition(p);
                final Vec3 pivot = pivotTransform.getPosition(a);
                final Vec3 childJoint = childTransform.getPosition(b);

                final float boneLenth = bone.restLength;
                final float pivotLength = parent.restLength;

                // The points that lie the bone's rest length from the bone origin and the parent's
                // rest length from the child joint form the intersection circle of these two
                // spheres.
                final Circle circle = new Sphere(boneOrigin, boneLenth).intersection(new Sphere(childJoint, pivotLength));

                final Plane plane = circle.getPlane(new Plane());
                final Vec3 childFlatPos = new Vec3();
                // The current pivot is carried onto the circle's plane along the direction between
                // the bone origin and the pivot. The circle point nearest to it becomes best, the
                // new pivot position.
                plane.projectAlongDirection(childFlatPos, boneOrigin, new Vec3().subtract(pivot, boneOrigin));
                final Vec3 best = circle.projectPoint(new Vec3(), childFlatPos);

                // The bone's facing is its rotation applied to the Z axis. conAngle is the angle,
                // about the cross product fa, that turns this facing onto the normalized
                // difference of boneOrigin and best.
                final Vec3 bon_rot = t.getRotation(q).rotate(new Vec3(), Vec3.AXIS_Z);
                final Vec3 conAxis = new Vec3().subtract(boneOrigin, best);

                conAxis.normalize();
                final Vec3 fa = new Vec3();
                fa.cross(bon_rot, conAxis);
                final float conAngle = bon_rot.angleOriented(conAxis, fa);

                final Vec3 par_rot = pivotTransform.getRotation(r).rotate(new Vec3(), Vec3.AXIS_Z);

                // The same is done for the parent: pivAngle turns the parent's Z facing onto the
                // normalized difference of best and the child joint.
                final Vec3 pivAxis = new Vec3().subtract(best, childJoint);
                pivAxis.normalize();
                final Vec3 fb = new Vec3();
                fb.cross(par_rot, pivAxis);
                final float pivAngle = par_rot.angleOriented(pivAxis, fb);

                // A zero angle leaves the rotation as it is. Otherwise the correction is
                // multiplied with any existing rotation, or becomes the rotation if there is none.
                if (conAngle != 0.0F)
                {
                    final Quat res = new Quat().setAxisAngle(fa, conAngle);
                    if (t.hasRotation())
                    {
                        t.setRotation(res.multiply(res, t.getRotation(q)));
                    }
                    else
                    {
                        t.setRotation(res);
                    }
                }

                // The parent is moved to best before its own rotation is corrected.
                pivotTransform.setPosition(best);
                if (pivAngle != 0.0F)
                {
                    final Quat res = new Quat().setAxisAngle(fb, pivAngle);
                    if (pivotTransform.hasRotation())
                    {
                        pivotTransform.setRotation(res.multiply(res, pivotTransform.getRotation(r)));
                    }
                    else
                    {
                        pivotTransform.setRotation(res);
                    }
                }
            }
        }
    }


    /**
     * Holds every bone group plus counters that start at zero; rootGroups starts null.
     */
    static final class Skeleton
    {
        Array<BoneGroup> groups = new Array<>();
        Array<BoneGroup> rootGroups = null;
        int keyCount = 0;
        int channelCount = 0;
        int muscleCount = 0;
        int poseCount = 0;
        int tagCount = 0;
        /**
         * Returns the first group whose name ends with the given name and that has bones. If every
         * suffix match is empty, the last such match is returned, and null if nothing matches. For
         * example, searching groups "arm" (empty) then "left.arm" (with bones) for "arm" keeps the
         * first, replaces it with the second, and stops there.
         */
        final BoneGroup findGroup(final String name) {
            BoneGroup first = null;
            for (final BoneGroup g : groups) {
                if (g.name.endsWith(name)) {
                    first = g;
                    if (!g.bones.isEmpty()) {
                        break;
                    }
                }
            }
            return first;
        }
    }


}
