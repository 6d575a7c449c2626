/*
 * Retargets a source motion onto a model's skeleton, one key time at a time. perform first marks
 * which target joints are mapped, builds the target rest pose and the source rest pose resampled
 * onto the target hierarchy, and records rest twists and a root scale. It then pre-fills
 * targetMotion with rest keys and queues a RetargetFrameTask per key time. retargetFrame rotates
 * each mapped joint's anchor so the target bone, or the plane of several mapped children, matches
 * the source, then copies rotations and scaled root displacement into targetMotion at that frame
 * index. The static helpers do chain walks and quaternion math, and all per-frame work reads the
 * fields perform fills.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Retargets one sampled source pose at a time onto the model's skeleton and writes the result into
 * targetMotion. The constructor does not set restMotion, targetMotion, originalMotion,
 * mappedJoints, twistOffsets or restTwists; perform assigns them before retargetFrame runs.
 */
public final class Retargeter {
   /**
    * Maps a target joint name to a source joint name; findTargetJoint consults it, and a missing
    * entry leaves the target joint unmapped.
    */
   private final Map<String, String> nameMap;
   public final Model model;
   public final Motion motion;
   public final JointMotion sourceMotion;
   public final boolean preserveLength;
   private final boolean fixRotation;
   public final boolean rootTranslation;
   /**
    * Names of target joints kept out of the mapping; null means none are excluded.
    */
   public final Set<String> lockedJoints;
   public JointMotion cachedMotion;
   public JointMotion originalMotion;
   public JointMotion restMotion;
   public JointMotion targetMotion;
   /**
    * Indexed by target joint; the rest-pose twist from that joint down to the mapped joint below
    * it, subtracted from the measured target twist in retargetFrame.
    */
   public float[] twistOffsets;
   /**
    * Indexed by the mapped ancestor (pivot); the source rest twist from the pivot to its mapped
    * child. With several mapped children, the one with the highest index sets the value.
    */
   public float[] restTwists;
   /**
    * Indexed like the bind pose's joints; every per-frame loop skips joints whose flag is false.
    */
   public boolean[] mappedJoints;
   /**
    * -1 until perform runs; 0 turns off root displacement, otherwise it multiplies the root's
    * offset from rest.
    */
   public float rootScale = -1.0F;

   /**
    * Only stores the arguments; src may be null, and perform then uses the motion's own joint data
    * as the source rest pose.
    */
   public Retargeter(
      Model model,
      Motion motion,
      JointMotion src,
      Map<String, String> nameMap,
      Set<String> lockedJoints,
      boolean rootTranslation,
      boolean fixRotation,
      boolean preserveLength
   ) {
      this.model = model;
      this.motion = motion;
      this.sourceMotion = src;
      this.nameMap = nameMap;
      this.lockedJoints = lockedJoints;
      this.rootTranslation = rootTranslation;
      this.fixRotation = fixRotation;
      this.preserveLength = preserveLength;
   }

   /**
    * Retargets every key time of the motion onto the model's skeleton and adds the result to the
    * model as an animation named newName. A target joint is mapped when it is not locked and nameMap
    * names a joint found in the motion and in the source rest pose (sourceMotion, or the motion
    * itself when null). Twists are matched relative to both rest poses. Root displacement is copied
    * when rootTranslation is set, scaled by the ratio of target to source bone lengths when
    * preserveLength is set.
    */
   public final Motion perform(String newName) {
      // For example, with lockedJoints null and nameMap sending "arm" to "upperarm", a target
      // joint "arm" is mapped only if "upperarm" exists in both src and srcRest.
      JointMotion bindPose = this.model.skeleton.getBindPose();
      JointMotion src = this.motion.jointMotion;
      JointMotion srcRest = this.sourceMotion != null ? this.sourceMotion : src;
      int n = bindPose.joints.length;
      this.mappedJoints = new boolean[n];
      for (int i = 0; i < n; i++) {
         String jointName = bindPose.joints[i].name;
         this.mappedJoints[i] = (this.lockedJoints == null || !this.lockedJoints.contains(jointName))
            && findTargetJoint(jointName, src) != null && findTargetJoint(jointName, srcRest) != null;
      }
      // A single-key copy of the bind pose; every retargetFrame call starts from a copy of it.
      this.restMotion = copyRestPose("rest", bindPose);
      // Must come after the mapping loop, because sampleMotion reads mappedJoints to decide which
      // joints take source transforms.
      this.originalMotion = sampleMotion("original", srcRest, 0.0F);

      // Rest twists: of the source from each pivot, of the target from each possible anchor
      this.twistOffsets = new float[n];
      this.restTwists = new float[n];
      Vec3 axis = new Vec3();
      // Sum, over each mapped joint with a mapped ancestor, of the rest distance between the two,
      // in target and in source.
      float dstLength = 0.0F, srcLength = 0.0F;
      Transform[] dstAbs = createTransforms(n);
      Transform[] srcAbs = createTransforms(n);
      // Absolute rest transforms of both poses, used only for the bone lengths below.
      this.restMotion.getAbsoluteKeys(dstAbs, 0.0F);
      this.originalMotion.getAbsoluteKeys(srcAbs, 0.0F);
      Vec3 a = new Vec3();
      Vec3 b = new Vec3();
      for (int i = 0; i < n; i++) {
         if (!this.mappedJoints[i]) {
            continue;
         }
         Joint joint = this.restMotion.joints[i];
         Joint pivot = findMappedAncestor(this.restMotion, joint);
         // Mapped joints with no mapped ancestor add no twist and no length.
         if (pivot == null) {
            continue;
         }
         int p = this.restMotion.indexOf(pivot);
         this.restTwists[p] = computeTwistAngle(getChainBetween(this.originalMotion, this.originalMotion.joints[p], this.originalMotion.joints[i]), axis);
         Array<Joint> between = getChainBetween(this.restMotion, pivot, joint);
         // Walks the chain from the pivot down to, but not including, the joint; the pivot always
         // gets an offset, and an in-between joint gets one only when it has exactly one mapped
         // descendant.
         for (int k = 0; k < between.size() - 1; k++) {
            Joint elem = between.get(k);
            if (k == 0 || getMappedChildren(this.restMotion, elem).size() == 1) {
               this.twistOffsets[this.restMotion.indexOf(elem)] = computeTwistAngle(getChainBetween(this.restMotion, elem, joint), axis);
            }
         }
         // Distance from pivot to joint in the target rest pose, added to dstLength; the next line
         // does the same for the source.
         dstLength += a.subtract(dstAbs[i].getPosition(a), dstAbs[p].getPosition(b)).magnitude();
         srcLength += a.subtract(srcAbs[i].getPosition(a), srcAbs[p].getPosition(b)).magnitude();
      }
      // Example: target lengths summing to 1.8 and source to 0.9 give 2.0; with srcLength 0 or
      // preserveLength unset the scale is 1; with rootTranslation unset it is 0.
      this.rootScale = !this.rootTranslation ? 0.0F : (this.preserveLength && srcLength > 0.0F ? dstLength / srcLength : 1.0F);

      // One output key per source key time, starting from the rest pose
      Animation source = this.motion.animation;
      TreeSet<Float> keyTimes = new TreeSet<>();
      if (source != null) {
         src.listKeyTimes(keyTimes, source);
      } else {
         src.listKeyTimes(keyTimes);
      }
      // The TreeSet sorts and removes duplicate times, so times is ascending and each index k
      // stands for one distinct time.
      float[] times = MathFunc.timeSetToArray(keyTimes);
      // Every joint gets one rest key per time, so retargetFrame can read and overwrite the key at
      // its frame index.
      this.targetMotion = bindPose.duplicateHierarchy(newName);
      for (int i = 0; i < n; i++) {
         Transform rest = this.restMotion.joints[i].keys.getValueAt(0);
         for (float time : times) {
            this.targetMotion.joints[i].keys.insert(time, rest.clone());
         }
      }

      WorkerQueue worker = new WorkerQueue();
      TaskQueue<Object> queue = new TaskQueue<>();
      RetargetFrameTask[] tasks = new RetargetFrameTask[times.length];
      for (int k = 0; k < times.length; k++) {
         // Each task gets the shared retargeter, the whole time array and its own index k.
         queue.queue(tasks[k] = new RetargetFrameTask(this, times, k, 0), worker);
      }
      // Waits for all frames before checking errors; the first failed task in time order is
      // rethrown, after the other frames have already been written.
      queue.waitQueueEmpty();
      for (RetargetFrameTask task : tasks) {
         if (task.getError() != null) {
            throw new IllegalStateException("Retargeting failed", task.getError());
         }
      }

      Animation animation = new Animation();
      animation.name = newName;
      if (source != null) {
         animation.start = source.start;
         animation.end = source.end;
         animation.speed = source.speed;
         animation.loop = source.loop;
         animation.loopDuration = source.loopDuration;
      } else if (times.length > 0) {
         animation.start = animation.loop = times[0];
         animation.end = times[times.length - 1];
      }
      this.model.addAnimation(animation, this.targetMotion);
      return new Motion(animation, this.targetMotion);
   }

   /**
    * Builds a fresh target pose from the rest copy and the source pose sampled at src_t onto the
    * target hierarchy, so one index names the same joint in both. It makes one pass over joint
    * indices, then writes the frame into targetMotion at index targetFrame.
    */
   public final void retargetFrame(int targetFrame, float src_t) {
      JointMotion dstPose = copyRestPose("", this.restMotion);
      JointMotion srcPose = sampleMotion("", this.motion.jointMotion, src_t);
      int n = srcPose.joints.length;
      int count = dstPose.joints.length;
      Transform[] dst = createTransforms(count);
      Transform[] src = createTransforms(count);
      // Source absolutes are taken once; target absolutes are recomputed per joint because earlier
      // joints change them.
      srcPose.getAbsoluteKeys(src, 0.0F);
      // isAlignedJoint marks anchors already rotated this frame, isLocked marks joints kept as
      // they are, and isAligned marks mapped joints already handled.
      boolean[] isAlignedJoint = new boolean[count];
      boolean[] isLocked = new boolean[count];
      boolean[] isAligned = new boolean[count];
      Vec3 dstRootOffset = new Vec3();
      Vec3 srcOffset = new Vec3();
      Vec3 offset = new Vec3();
      Vec3 twistAxisDst = new Vec3();
      Vec3 twistAxisSrc = new Vec3();
      Vec3 rotAxisDst = new Vec3();
      Vec3 rotAxisSrc = new Vec3();
      Quat rotDelta = new Quat();
      Quat origRot = new Quat();
      Quat mapRot = new Quat();
      Quat rootRot = new Quat();
      Quat twistRot = new Quat();
      Quat twistOffset = new Quat();

      int chain;
      for(chain = 0; chain < count; chain++) {
         if (!isAligned[chain] && this.mappedJoints[chain]) {
            Joint dstJoint = dstPose.joints[chain];
            Joint srcJoint = srcPose.joints[chain];
            Joint parent;
            int idx2;
            Joint srcParent;
            Joint child;
            int idx3;
            if (dstJoint.parentIndex >= 0) {
               // parent is the nearest mapped ancestor; idx2 is its index, and srcParent is the
               // joint at that index in the source pose.
               parent = findMappedAncestor(dstPose, dstJoint);
               idx2 = dstPose.indexOf(parent);
               srcParent = idx2 >= 0 ? srcPose.joints[idx2] : null;
               idx3 = -1;
               Joint targetChild = null;
               if (parent != null) {
                  Array<Joint> between = getChainBetween(dstPose, parent, dstJoint);
                  int chainSize = between.size() - 1;

                  // child is the first joint on the chain from parent down with exactly one mapped
                  // descendant; at k = 0 this can be parent itself.
                  for(int k = 0; k < chainSize; ++k) {
                     Joint elem = between.get(k);
                     if (getMappedChildren(dstPose, elem).size() == 1) {
                        targetChild = elem;
                        idx3 = dstPose.indexOf(elem);
                        break;
                     }
                  }
               }

               child = targetChild;
            } else {
               idx3 = -1;
               idx2 = -1;
               parent = null;
               srcParent = null;
               child = null;
            }

            // A mapped joint with no mapped ancestor is placed by moving the root instead of
            // rotating anything.
            if (parent == null) {
               Array<Joint> rootChain = getChainBetween(dstPose, null, dstJoint);
               if (hasNoMappedJoints(dstPose, rootChain)) {
                  int size = rootChain.size() - 1;

                  // Locks the joints strictly between the root and this joint, so no later anchor
                  // search climbs through them.
                  for(int i = 1; i < size; ++i) {
                     isLocked[dstPose.indexOf(rootChain.get(i))] = true;
                  }

                  if (this.mappedJoints[chain]) {
                     Array<Joint> srcChain = getChainBetween(srcPose, null, srcJoint);
                     // Both calls compose the chain from the root, giving the joint's position in
                     // the root's frame; offset = source minus target. Example: target (0,1,0),
                     // source (0,1.2,0.5) moves the root by (0,0.2,0.5).
                     accumulatePosition(rootChain, srcOffset, true);
                     accumulatePosition(srcChain, offset, true);
                     offset.subtract(srcOffset);
                     Joint root = rootChain.get(0);
                     Transform rootKey = root.keys.getValueAt(0);
                     rootKey.getPosition(dstRootOffset);
                     dstRootOffset.add(offset);
                     rootKey.setPosition(dstRootOffset);
                     root.keys.setValueAt(0, rootKey);
                  }
               }
            } else {
               boolean isParentAligned = isAlignedJoint[idx2];
               // If the parent is already rotated, the child anchor is used when there is one not
               // yet rotated; otherwise the parent is used if it is not yet rotated. This keeps
               // each anchor to one rotation per frame.
               if (isParentAligned ? idx3 != -1 && !isAlignedJoint[idx3] : !isAlignedJoint[idx2]) {
                  int parentIdx = isParentAligned ? idx3 : idx2;
                  Joint anchorProp = isParentAligned ? child : parent;
                  // Refreshes target absolutes so the axes reflect rotations applied earlier in
                  // this pass.
                  dstPose.getAbsoluteKeys(dst, 0.0F);
                  Array<Joint> children = getMappedChildren(dstPose, parent);
                  boolean isTwist = false;
                  if (isParentAligned) {
                     // Place the joint where the source bone direction meets the sphere around the anchor
                     Vec3 _dstAnchor = new Vec3();
                     Vec3 _srcAnchor = new Vec3();
                     Transform dstTf = dst[chain];
                     Transform dstParentTf = dst[idx2];
                     Transform dstAnchorTf = dst[idx3];
                     Transform srcTf = src[chain];
                     Transform srcParentTf = src[idx2];
                     Vec3 dstAnchorPos = new Vec3();
                     dstAnchorTf.getPosition(dstAnchorPos);
                     Vec3 dstParentPos = new Vec3();
                     dstParentTf.getPosition(dstParentPos);
                     Vec3 srcDir = new Vec3();
                     srcDir.subtract(srcTf.getPosition(_dstAnchor), srcParentTf.getPosition(_srcAnchor));
                     rotAxisDst.subtract(dstTf.getPosition(_dstAnchor), dstAnchorTf.getPosition(_srcAnchor));
                     Sphere sphere = new Sphere(dstAnchorPos, rotAxisDst.magnitude());
                     Line line = new Line();
                     line.setDirection(dstParentPos, srcDir);
                     Vec3[] hits = sphere.intersection(line);
                     // Of two hits, the one further along srcDir is kept. Example: anchor at the
                     // origin, radius 1 and srcDir (1,0,0) with hits at x = ±1 keeps (1,0,0). With
                     // no hit the joint is skipped for this frame.
                     switch(hits.length) {
                        case 1:
                           rotAxisSrc.subtract(hits[0], dstAnchorPos);
                           break;
                        case 2:
                           _dstAnchor.subtract(hits[0], dstAnchorPos);
                           _srcAnchor.subtract(hits[1], dstAnchorPos);
                           if (_dstAnchor.dot(srcDir) > _srcAnchor.dot(srcDir)) {
                              rotAxisSrc.set(_dstAnchor);
                           } else {
                              rotAxisSrc.set(_srcAnchor);
                           }
                           break;
                        default:
                           continue;
                     }
                  } else {
                     isTwist = computeBoneAxes(dstPose, chain, idx2, children, dst, src, rotAxisDst, rotAxisSrc);
                  }

                  // A true result means an axis was near zero; the chain is locked and no rotation
                  // is applied.
                  if (!markChainAligned(dstPose, chain, dstJoint, parent, rotAxisDst, rotAxisSrc, isAligned, isLocked)) {
                     KeyData rotData = anchorProp.keys.getIndex(0);
                     ((Transform)rotData.value).getRotation(rootRot);
                     if (isTwist) {
                        computeTwistRotation(dstPose, parentIdx, children, dst, src, rotAxisDst, rotAxisSrc, twistRot);
                     } else {
                        twistRot.setVectorRotation(rotAxisDst, rotAxisSrc);
                     }

                     if (!twistRot.isIdentity()) {
                        // twistRot is in world axes; rotateRelative re-expresses it in the
                        // anchor's frame before it is appended to the local rotation.
                        rotateRelative(dst[parentIdx], twistRot, rotDelta);
                        rootRot.multiply(rootRot, rotDelta);
                     }

                     if (!isTwist) {
                        Array<Joint> dstTwistChain = getChainBetween(dstPose, anchorProp, dstJoint);
                        Array<Joint> srcTwistChain = getChainBetween(srcPose, srcParent, srcJoint);
                        // computeTwistAngle ignores the first chain element's rotation, so the
                        // anchor's pending change does not affect dstAngle.
                        float dstAngle = computeTwistAngle(dstTwistChain, twistAxisDst);
                        float srcAngle = computeTwistAngle(srcTwistChain, twistAxisSrc);
                        float offsetAngle = this.twistOffsets[parentIdx];
                        srcAngle -= this.restTwists[idx2];
                        // Example: srcAngle 0.5, restTwists 0.2, dstAngle 0.1 and offset 0.1 give
                        // angle 0.3 - 0.0 = 0.3 about the target bone axis.
                        float angle = srcAngle - (dstAngle - offsetAngle);
                        if (angle != 0.0F) {
                           twistOffset.setAxisAngle(twistAxisDst, angle);
                           rootRot.multiply(rootRot, twistOffset);
                        }
                     }

                     // When a root anchor is found, only twistRot, converted to the root's frame,
                     // is applied to it; rootRot is not written in that branch.
                     Joint anchor = findAnchorJoint(dstPose, parent, idx2, isLocked);
                     if (anchor != null) {
                        int anchorIdx = dstPose.indexOf(anchor);
                        rotateRelative(dst[anchorIdx], twistRot, rotDelta);
                        applyRotation(anchor, rotDelta);
                        isAlignedJoint[anchorIdx] = true;
                        isAlignedJoint[parentIdx] = true;
                     } else {
                        ((Transform)rotData.value).setRotation(rootRot);
                        anchorProp.keys.setIndex(0, rotData);
                        isAlignedJoint[parentIdx] = true;
                     }

                     isAligned[chain] = true;
                     boolean isLeaf = getMappedChildren(dstPose, dstJoint).isEmpty();
                     // Adds the source leaf's change from its rest local rotation to its sampled
                     // local rotation, so the end joint's own spin carries over.
                     if (this.fixRotation && isLeaf) {
                        Transform restTf = this.originalMotion.joints[chain].keys.getValueAt(0);
                        Transform twistedTf = srcJoint.keys.getValueAt(0);
                        restTf.getRotation(origRot);
                        twistedTf.getRotation(mapRot);
                        rotDelta.set(origRot);
                        rotDelta.invert();
                        rotDelta.multiply(rotDelta, mapRot);
                        // Bring the delta into the source joint's absolute frame
                        Quat srcAbsRot = new Quat();
                        src[chain].getRotation(srcAbsRot);
                        Quat srcAbsInv = srcAbsRot.clone();
                        srcAbsInv.invert();
                        // Conjugates the delta by the source absolute rotation, srcAbs * delta *
                        // srcAbs⁻¹, before converting it into the target joint's frame.
                        rotDelta.multiply(srcAbsRot, rotDelta);
                        rotDelta.multiply(rotDelta, srcAbsInv);
                        rotateRelative(dst[chain], rotDelta, rotDelta);
                        applyRotation(dstJoint, rotDelta);
                     }
                  }
               }
            }
         }
      }

      Quat _rootRot = new Quat();
      Vec3 vec1 = new Vec3();
      Vec3 vec2 = new Vec3();
      Vec3 vec3 = new Vec3();

      // Only rotations are copied, except for joints whose parentIndex is -1. Those add their displacement
      // from rest, scaled by rootScale, to the output key's position. For example, rest (0,1,0),
      // result (0,1.5,2) and scale 0.5 add (0,0.25,1).
      for(chain = 0; chain < n; ++chain) {
         Transform dstTf = dstPose.joints[chain].keys.getValueAt(0);
         Joint outJoint = this.targetMotion.joints[chain];
         // Reads the key by index, relying on perform having inserted one key per time in
         // ascending order.
         Transform copyTf = outJoint.keys.getValueAt(targetFrame);
         dstTf.getRotation(_rootRot);
         copyTf.setRotation(_rootRot);
         if (outJoint.parentIndex == -1) {
            Transform restTf = this.restMotion.joints[chain].keys.getValueAt(0);
            dstTf.getPosition(vec2);
            restTf.getPosition(vec3);
            vec2.subtract(vec3);
            vec2.multiply(this.rootScale);
            copyTf.getPosition(vec1);
            vec1.add(vec2);
            copyTf.setPosition(vec1);
         }

         outJoint.keys.setValueAt(targetFrame, copyTf);
      }

   }

   /**
    * True when no element of the chain except the last is mapped; the last element is the joint
    * being placed.
    */
   public final boolean hasNoMappedJoints(JointMotion dstMotion, Array<Joint> chain) {
      boolean noMapping = true;

      for(int i = 0; i < chain.size() - 1; ++i) {
         if (this.mappedJoints[dstMotion.indexOf(chain.get(i))]) {
            noMapping = false;
            break;
         }
      }

      return noMapping;
   }

   /**
    * With more than one mapped child, both axes are plane normals of the children's positions;
    * otherwise they are the bone directions from parentIdx to jointIdx. Returns true in the plane
    * case, where jointIdx is not read.
    */
   public static final boolean computeBoneAxes(
      JointMotion dstMotion,
      int jointIdx,
      int parentIdx,
      Array<Joint> children,
      Transform[] dst,
      Transform[] src,
      Vec3 rotAxisDst,
      Vec3 rotAxisSrc
   ) {
      int size = children.size();
      boolean isTwist = size > 1;
      if (isTwist) {
         Vec3 dstA = new Vec3();
         Vec3 dstB = new Vec3();
         Vec3 srcA = new Vec3();
         Vec3 srcB = new Vec3();
         rotAxisDst.setZero();
         rotAxisSrc.setZero();
         // Two children form a triangle with the parent; three or more use the first three
         // children.
         int N = size == 2 ? 3 : MathFunc.min(size, 3);

         // Newell normal of the plane spanned by up to three mapped children
         for(int i = 0; i < N; ++i) {
            int pi = size == 2 && i == 2 ? parentIdx : dstMotion.indexOf(children.get(i));
            dst[pi].getPosition(dstA);
            src[pi].getPosition(srcA);
            int next = (i + 1) % N;
            int pj = size == 2 && next == 2 ? parentIdx : dstMotion.indexOf(children.get(next));
            dst[pj].getPosition(dstB);
            src[pj].getPosition(srcB);
            // Newell's formula: for the triangle (0,0,0), (1,0,0), (0,1,0) only the z terms add
            // up, (1-0)(0+1) = 1, giving normal (0,0,1).
            rotAxisDst.x += (dstA.y - dstB.y) * (dstA.z + dstB.z);
            rotAxisDst.y += (dstA.z - dstB.z) * (dstA.x + dstB.x);
            rotAxisDst.z += (dstA.x - dstB.x) * (dstA.y + dstB.y);
            rotAxisSrc.x += (srcA.y - srcB.y) * (srcA.z + srcB.z);
            rotAxisSrc.y += (srcA.z - srcB.z) * (srcA.x + srcB.x);
            rotAxisSrc.z += (srcA.x - srcB.x) * (srcA.y + srcB.y);
         }

         rotAxisDst.normalize();
         rotAxisSrc.normalize();
      } else {
         Vec3 dstJointPos = new Vec3();
         Vec3 dstParentPos = new Vec3();
         Vec3 srcJointPos = new Vec3();
         Vec3 srcParentPos = new Vec3();
         Transform tf = dst[jointIdx];
         Transform pf = dst[parentIdx];
         rotAxisDst.subtract(tf.getPosition(dstJointPos), pf.getPosition(dstParentPos));
         rotAxisDst.normalize();
         tf = src[jointIdx];
         pf = src[parentIdx];
         rotAxisSrc.subtract(tf.getPosition(srcJointPos), pf.getPosition(srcParentPos));
         rotAxisSrc.normalize();
      }

      return isTwist;
   }

   public static final boolean markChainAligned(
      JointMotion motion, int jointIdx, Joint joint, Joint parent, Vec3 rotAxisDst, Vec3 rotAxisSrc, boolean[] isAligned, boolean[] locked
   ) {
      // A degenerate axis means the joint cannot be aligned; lock the chain and skip it
      if (rotAxisDst.distance(Vec3.ZERO) < 1.0E-5F || rotAxisSrc.distance(Vec3.ZERO) < 1.0E-5F) {
         Array<Joint> between = getChainBetween(motion, parent, joint);
         between.remove(0);
         Iterator<Joint> iterator = between.iterator();
         while (iterator.hasNext()) {
            locked[motion.indexOf(iterator.next())] = true;
         }

         isAligned[jointIdx] = true;
         return true;
      }

      return false;
   }

   /**
    * canAlignRotation receives the locked flags. A joint is returned only if the climb through
    * locked joints with at most one child ends at a joint whose parentIndex is -1. Any branching or
    * unlocked joint on the way gives null.
    */
   public static final Joint findAnchorJoint(JointMotion dstMotion, Joint dstJoint, int parentIdx, boolean[] canAlignRotation) {
      // The start needs dstJoint to have a parent and a locked flag at parentIdx or at its direct
      // parent; in retargetFrame, parentIdx is dstJoint's own index.
      boolean found = dstJoint.parentIndex >= 0 && canAlignRotation[parentIdx]
         || dstJoint.parentIndex >= 0 && !canAlignRotation[parentIdx] && canAlignRotation[dstJoint.parentIndex];
      Joint parent = null;
      if (found) {
         // Climb through locked single-child joints up to the root
         Joint node = dstMotion.joints[dstJoint.parentIndex];
         while (node.parentIndex >= 0 && dstMotion.getChilds(node).size() <= 1 && canAlignRotation[dstMotion.indexOf(node)]) {
            node = dstMotion.joints[node.parentIndex];
         }

         if (node.parentIndex < 0) {
            parent = node;
         }

         // The climb also stops at a branching or unlocked joint, and those stops give null.
         found = parent != null && parent.parentIndex == -1;
      }

      if (!found) {
         parent = null;
      }

      return parent;
   }

   /**
    * Starts from the swing that turns twistAxisDst onto twistAxisSrc, then twice adds the mean
    * twist, about twistAxisDst, that turns each child's target offset onto its back-rotated source
    * offset. Both offsets are measured in the plane perpendicular to the axis.
    */
   public static final void computeTwistRotation(
      JointMotion dstMotion,
      int parentIdx,
      Array<Joint> chain,
      Transform[] dst,
      Transform[] src,
      Vec3 twistAxisDst,
      Vec3 twistAxisSrc,
      Quat rot
   ) {
      Vec3 restChild = new Vec3();
      Vec3 restCenter = new Vec3();
      Vec3 restPos = new Vec3();
      Vec3 twistChild = new Vec3();
      Vec3 twistCenter = new Vec3();
      Vec3 twistPos = new Vec3();
      Quat _rot = new Quat();
      int N = chain.size();
      rot.setVectorRotation(twistAxisDst, twistAxisSrc);

      for(int iter = 0; iter < 2; ++iter) {
         Quat invRot = new Quat();
         invRot.set(rot);
         invRot.invert();
         float[] dstAngles = new float[N];
         dst[parentIdx].getPosition(restCenter);
         src[parentIdx].getPosition(twistCenter);

         for(int i = 0; i < N; ++i) {
            Joint joint = chain.get(i);
            int idx = dstMotion.indexOf(joint);
            dst[idx].getPosition(restPos);
            restChild.subtract(restPos, restCenter);
            src[idx].getPosition(twistPos);
            twistChild.subtract(twistPos, twistCenter);
            // Undoes the current estimate, so the angle measured is what is still left to turn.
            invRot.rotate(twistChild, twistChild);
            Vec3 dstAxis = new Vec3();
            dstAxis.project(twistAxisDst, restChild);
            dstAxis.subtract(restChild, dstAxis);
            Vec3 srcAxis = new Vec3();
            srcAxis.project(twistAxisDst, twistChild);
            srcAxis.subtract(twistChild, srcAxis);
            dstAngles[i] = dstAxis.angleOriented(srcAxis, twistAxisDst);
         }

         float[] wrapped = new float[N];
         float[] restAngles = new float[N];
         System.arraycopy(dstAngles, 0, wrapped, 0, N);

         // Wrap angles until none lies more than PI away from the mean
         while(true) {
            float sum = 0.0F;

            for(int i = 0; i < N; ++i) {
               sum += wrapped[i];
            }

            float off = sum / (float)N;
            boolean stable = true;

            for(int i = 0; i < N; ++i) {
               float a = wrapped[i];
               float d = a - off;
               restAngles[i] = d;
               if (MathFunc.abs(d) > (float) Math.PI) {
                  // Example: angles 3.0, -3.0, -3.0 give a mean of -1.0; 3.0 deviates by 4.0 > π
                  // and becomes -3.283. The new mean is -3.094 and all deviations are within π, so
                  // the twist added is -3.094.
                  wrapped[i] = a - MathFunc.sign(a) * 2.0F * (float) Math.PI;
                  stable = false;
               }
            }

            if (stable) {
               if (off != 0.0F) {
                  _rot.setAxisAngle(twistAxisDst, off);
                  rot.multiply(rot, _rot);
               }
               break;
            }
         }
      }

   }

   /**
    * Follows parentIndex links upward from child and returns the path ordered ancestor first, child last.
    * The stop test compares names by reference, or waits for parentIndex == -1 when ancestor is null, so
    * ancestor must lie on that path.
    */
   public static final Array<Joint> getChainBetween(JointMotion srcMotion, Joint ancestor, Joint child) {
      Array<Joint> chain = new Array<>();

      while(true) {
         chain.add(child);
         // Names are compared by reference, so a match needs the same String instance.
         if (ancestor != null && child.name == ancestor.name || ancestor == null && child.parentIndex == -1) {
            Collections.reverse(chain);
            return chain;
         }

         child = srcMotion.joints[child.parentIndex];
      }
   }

   /**
    *
    * @param newName name of the new JointMotion
    * @param src a JointMotion whose first keyframe of each joint will be copied to new JointMotion
    */
   public static final JointMotion copyRestPose(String newName, JointMotion src) {
      int n = src.joints.length;
      JointMotion targetMotion = src.duplicateHierarchy(newName);

      /**
       * Copy only the first keyframe of src into targetMotion
       */
      for(int i = 0; i < n; ++i) {
         Joint srcJoint = src.joints[i];
         Joint dstJoint = targetMotion.joints[i];
         // Keeps the first key's time; callers read the copy back by index 0.
         KeyData key = srcJoint.keys.getIndex(0);
         dstJoint.keys.insert(key.time, ((Transform)key.value).clone());
      }
      return targetMotion;
   }

   /**
    * Starts from the bind pose, gives each mapped joint the absolute transform at time t of the
    * source joint it maps to, and converts back. Unmapped joints keep their bind absolute
    * placement, and their local keys change to fit.
    */
   public final JointMotion sampleMotion(String name, JointMotion src, float t) {
      JointMotion targetMotion = copyRestPose(name, this.model.skeleton.getBindPose());
      /**
       * Amount of joints in targetMotion
       */
      int n = targetMotion.joints.length;
      // Sized by the source hierarchy, because source indices come from src.indexOf.
      Transform[] tf = createTransforms(src.joints.length);
      src.getAbsoluteKeys(tf, t);
      // Switches the copy to absolute keys so a source absolute transform can be set directly.
      targetMotion.relativeToAbsolute();

      /**
       * Loop through all joints
       */
      for(int i = 0; i < n; ++i) {
         /**
          * Only joints that have a mapping
          */
         if (this.mappedJoints[i]) {
            /**
             * Get one joint from a new targetMotion
             */
            Joint joint = targetMotion.joints[i];
            /**
             * Get source Transform of the joint mapped to this one
             */
            Transform parentTf = tf[src.indexOf(findTargetJoint(joint.name, src))];

            /**
             * Get rest pose from targetMotion
             */
            Transform keyTf = joint.keys.getValueAt(0);
            /**
             * Set absolute transform to a current joint in a targetMotion
             */
            keyTf.set(parentTf);
            joint.keys.setValueAt(0, keyTf);
         }
      }

      /**
       * Convert back to parent-relative keys
       */
      targetMotion.absoluteToRelative();
      return targetMotion;
   }

   /**
    * Computes out = inverse(frameRot) * rot * frameRot, which carries a rotation given in world
    * axes into the frame's axes.
    */
   public static final void rotateRelative(Transform frame, Quat rot, Quat out) {
      Quat frameRot = new Quat();
      frame.getRotation(frameRot);
      Quat frameInv = frameRot.clone();
      frameInv.invert();
      out.multiply(frameInv, rot);
      out.multiply(out, frameRot);
   }

   /**
    * Post-multiplies the joint's first key rotation, so rot acts in the joint's local axes.
    */
   public static final void applyRotation(Joint joint, Quat rot) {
      Quat current = new Quat();
      Transform key = joint.keys.getValueAt(0);
      key.getRotation(current);
      current.multiply(current, rot);
      key.setRotation(current);
      joint.keys.setValueAt(0, key);
   }

   /**
    * Returns the nearest strict ancestor that is mapped, or null if none up to the root is.
    */
   public final Joint findMappedAncestor(JointMotion dstMotion, Joint joint) {
      Joint ancestor = null;
      while (joint.parentIndex >= 0) {
         int parentIdx = joint.parentIndex;
         joint = dstMotion.joints[parentIdx];
         if (this.mappedJoints[parentIdx]) {
            ancestor = joint;
            break;
         }
      }
      return ancestor;
   }

   /**
    * Returns the nearest mapped joint on each branch below joint. Example: in joint → unmapped A →
    * mapped B → mapped C, only B is returned.
    */
   public final Array<Joint> getMappedChildren(JointMotion dstMotion, Joint joint) {
      Array<Joint> mapped = new Array<>();
      for (Joint child : dstMotion.getChilds(joint)) {
         collectMappedJoints(mapped, dstMotion, child);
      }
      return mapped;
   }

   private final void collectMappedJoints(Array<Joint> mapped, JointMotion dstMotion, Joint joint) {
      if (this.mappedJoints[dstMotion.indexOf(joint)]) {
         mapped.add(joint);
         return;
      }
      for (Joint child : dstMotion.getChilds(joint)) {
         collectMappedJoints(mapped, dstMotion, child);
      }
   }

   /**
    * Returns null when nameMap has no entry; otherwise returns whatever src.getJoint gives for the
    * mapped name.
    */
   public final Joint findTargetJoint(String name, JointMotion src) {
      String mappedName = this.nameMap.get(name);
      if (mappedName == null) {
         return null;
      }
      return src.getJoint(mappedName);
   }

   /**
    * Composes position and rotation of each key from the chain's start, ignoring any other key
    * component. With includeFirst false the first joint is skipped, so out is in that joint's
    * frame.
    */
   private static void accumulatePosition(Array<Joint> chain, Vec3 out, boolean includeFirst) {
      Transform total = new Transform();
      Transform local = new Transform();
      Vec3 pos = new Vec3();
      Quat rot = new Quat();
      int size = chain.size();
      for (int i = includeFirst ? 0 : 1; i < size; i++) {
         Transform key = chain.get(i).keys.getValueAt(0);
         local.setIdentity();
         local.setPosition(key.getPosition(pos));
         local.setRotation(key.getRotation(rot));
         total.multiply(total, local);
      }
      total.getPosition(out);
   }

   /**
    * Axis is also an output: it becomes the normalized direction from the first joint to the last
    * in the first joint's frame. The composed rotation of the remaining joints is split into swing
    * and twist about it, and the twist angle is returned with its sign taken from its axis against
    * that direction.
    */
   public static final float computeTwistAngle(Array<Joint> chain, Vec3 axis) {
      Quat total = new Quat();
      accumulatePosition(chain, axis, false);
      Quat key = new Quat();
      total.setIdentity();
      int size = chain.size();
      for (int i = 1; i < size; i++) {
         chain.get(i).keys.getValueAt(0).getRotation(key);
         total.multiply(total, key);
      }
      axis.normalize();
      Quat swing = new Quat();
      Quat twist = new Quat();
      total.getTwistDecomposition(swing, twist, axis);
      Vec3 twistAxis = new Vec3();
      return twist.getAxisAngle(twistAxis) * MathFunc.sign(twistAxis.dot(axis));
   }

   /**
    * Gives one new Transform per slot, so getAbsoluteKeys has objects to fill.
    */
   public static final Transform[] createTransforms(int count) {
      Transform[] transforms = new Transform[count];
      for (int i = 0; i < count; i++) {
         transforms[i] = new Transform();
      }
      return transforms;
   }

}
