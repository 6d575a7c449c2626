package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.render.Retargeter;

/** A skeleton made of a bind pose and a set of joint motions. */
public final class Skeleton implements Cloneable {
	/* The bind pose that positions the skeleton in the base pose. */
	private JointMotion bindPose;
	/* Skeleton motions that are used for mesh skinning by animations when they are played. */
	private final Array<JointMotion> motions;
	/* Inverse bind pose matrices, one per joint. */
	Mat4x4[] bindPoseInvMatrices;
	/* Parent-relative pose of the current frame and a work buffer of the same size, sized by Model. */
	Transform[] relativePose, poseBuffer;
	
	/** Creates a new skeleton. */
	public Skeleton(JointMotion bindPose) {
		this.bindPose = bindPose;
		motions = new Array<>(2);
	}
	
	/** Duplicates the skeleton. The bind pose and the motions are shared. */
	public final Skeleton duplicate() {
		Skeleton mr = new Skeleton(getBindPose());
		mr.motions.set(motions);
		if (bindPoseInvMatrices != null) {
			int c = bindPoseInvMatrices.length;
			mr.bindPoseInvMatrices = Mat4x4.allocate(c);
			for (int i = 0;i < c;i++)
				mr.bindPoseInvMatrices[i].set(bindPoseInvMatrices[i]);
		}
		return mr;
	}
	
	/** Read a skeleton from stream. */
	static final Skeleton read(ByteInputStream in, String[] resolve) throws IOException {
		// format version
		in.readByte();
		// Version 0 format:
		int numMotions = in.readInt() - 1;
		// The stored count includes the bind pose, so a stored 3 means the bind pose followed by 2
		// motions; write stores getNumMotions() + 1 to match.
		Skeleton s = new Skeleton(JointMotion.read(in, resolve));
		if (Objects.equals(s.bindPose.name, "bind-pose"))
			s.bindPose.name = "bind-pose";
		s.motions.setSize(numMotions);
		for (int i = 0;i < numMotions;i++) {
			s.motions.set(i, JointMotion.read(in, resolve));
		}
		// A count of 0 leaves bindPoseInvMatrices null, mirroring write, which stores 0 when the
		// array is null.
		int numMatrices = in.readInt();
		if (numMatrices > 0) {
			s.bindPoseInvMatrices = Mat4x4.allocate(numMatrices);
			for (int i = 0;i < numMatrices;i++) {
				Mat4x4 mat = s.bindPoseInvMatrices[i];
				// Each matrix is read as mat.m.length floats, in the same order write emits them.
				in.readFloats(mat.m, 0, mat.m.length);
			}
		}
		return s;
	}
	
	/** Writes a skeleton to stream. */
	final void write(ByteOutputStream out, Array<String> resolve) throws IOException {
		out.writeByte((byte) 0);
		int numMotions = getNumMotions();
		// One more than the motion count, because the bind pose is written first and counted too.
		out.writeInt(numMotions + 1);
		bindPose.write(out, resolve);
		for (int i = 0;i < numMotions;i++)
			motions.get(i).write(out, resolve);
		int numMatrices = (bindPoseInvMatrices == null) ? 0 : bindPoseInvMatrices.length;
		out.writeInt(numMatrices);
		for (int i = 0;i < numMatrices;i++) {
			Mat4x4 mat = bindPoseInvMatrices[i];
			out.writeFloats(mat.m, 0, mat.m.length);
		}
	}
	
	/** Returns the bind pose. */
	public final JointMotion getBindPose() {
		return bindPose;
	}
	
	/** Returns the number of motions that can be applied to this skeleton. */
	public final int getNumMotions() {
		return motions.size();
	}
	
	/** Returns the motion for the specified animation, or the bind pose if there is none. */
	public final JointMotion getMotion(Animation anim) {
		// A null animation, or a motion name with no match, falls back to the bind pose.
		String name = (anim == null) ? null : anim.skeletonMotion;
		JointMotion restPose = getMotion(name);
		return (restPose == null) ? getBindPose() : restPose;
	}
	
	/** Returns the motion with the specified index. */
	public final JointMotion getMotion(int idx) {
		// An out-of-range index yields null rather than an exception.
		return (idx < 0 || idx >= motions.size()) ? null : motions.get(idx);
	}
	
	/** Find motion by name. */
	public final JointMotion getMotion(String s) {
		for (int i = 0;i < getNumMotions();i++) {
			JointMotion jm1 = getMotion(i);
			if (Objects.equals(jm1.name, s))
				return jm1;
		}
		return null;
	}
	
	/** Adds a motion. */
	public final void addMotion(JointMotion motion) {
		synchronized(motions) {
			motions.add(motion);
		}
	}
	
	/** Removes a motion. */
	public final boolean removeMotion(JointMotion motion) {
		synchronized(motions) {
			return motions.remove(motion);
		}
	}
	
	/** Computes the inverse bind pose matrices from the bind pose. */
	public final void makeBindPoseMatrices() {
		int numJoints = bindPose.joints.length;
		// The existing array is reused when its length already matches the joint count.
		if (bindPoseInvMatrices == null || bindPoseInvMatrices.length != numJoints) {
			bindPoseInvMatrices = Mat4x4.allocate(numJoints);
		}
		for (int i = 0, len = bindPose.joints.length;i < len;i++) {
			Joint joint = bindPose.joints[i];
			// Parents must precede children (roots have a negative parent), so absolute matrices
			// can be built in a single pass.
			if (!(joint.parentIndex < i))
				throw new IllegalArgumentException();
			// Every joint needs at least one key, since the pose is sampled at time 0.
			if (joint.keys.isEmpty())
				throw new IllegalArgumentException();
		}
		// Absolute bind pose matrices at time 0 are inverted in place.
		bindPose.getAbsoluteMatrices(bindPoseInvMatrices, 0f);
		for (Mat4x4 mx : bindPoseInvMatrices)
			mx.inverse(mx);
	}
	
	/** Copies the inverse bind pose matrix of the specified joint into mx. */
	public final void getBindPoseMatrixInv(int index, Mat4x4 mx) {
		mx.set(bindPoseInvMatrices[index]);
	}
	
	/** Applies a transformation to the bind pose and all motions. */
	@Deprecated
	public final void transform(Mat4x4 matrix) {
		Transform trans = new Transform();
		trans.setMatrix(matrix);
		for (Joint joint : bindPose.joints)
			joint.applyTransform(trans);
		if (bindPoseInvMatrices != null) {
			// Inverse matrices are rebuilt only if they had already been made.
			makeBindPoseMatrices();
		}
		for (int i = 0;i < getNumMotions();i++)
			for (Joint joint : getMotion(i).joints)
				joint.applyTransform(trans);
	}
	
	/** Sorts the joints so that every parent comes before its children. Returns the old to new index map, or null if nothing had to be sorted. */
	public final HashMap<Integer, Integer> sort() {
		HashMap<Integer, Integer> reorder = null;
		boolean needSort = false;
		int numJoints = bindPose.joints.length;
		for (int i = 0;i < numJoints;i++) {
			Joint joint = bindPose.joints[i];
			// Roots never force a sort; any parent at or after its child does.
			if (joint.parentIndex >= 0)
				if (joint.parentIndex >= i)
					needSort = true;
		}
		if (needSort) {
			HashMap<Joint, Integer> jtoi = new HashMap<Joint, Integer>();
			for (int i = 0;i < numJoints;i++)
				jtoi.put(bindPose.joints[i], i);
			Tree<Joint> tree = bindPose.toTree();
			Array<Joint> tmp = new Array<Joint>();
			tmp.addElements(Trees.listValues(tree, false));
			// The tree listing must hold every joint exactly once; otherwise the map would be
			// incomplete.
			if (tmp.size() != numJoints)
				throw new RuntimeException();
			reorder = new HashMap<Integer, Integer>();
			// Keeps -1 (no parent) mapped to itself for users of the returned map.
			reorder.put(-1, -1);
			for (int i = 0;i < tmp.size();i++)
				reorder.put(jtoi.get(tmp.get(i)), i);
			for (int k = 0;k < numJoints;k++) {
				Joint joint = tmp.get(k);
				// Each joint is rewritten once, so its old parent index is translated exactly
				// once.
				if (joint.parentIndex >= 0)
					joint.parentIndex = reorder.get(joint.parentIndex);
				bindPose.joints[k] = joint;
			}
		}
		if (reorder == null)
			return null;
		
		//fix bind pose transforms
		if (bindPoseInvMatrices != null) {
			Mat4x4[] bpm = new Mat4x4[bindPoseInvMatrices.length];
			for (int k = 0;k < bpm.length;k++) {
				// Entry k moves to its new slot; with reorder {0→1, 1→0} the two matrices swap.
				bpm[reorder.get(k)] = bindPoseInvMatrices[k];
			}
			for (int k = 0;k < bpm.length;k++) {
				bindPoseInvMatrices[k] = bpm[k];
			}
		}
		
		//fix motions
		for (int i = 0;i < getNumMotions();i++) {
			JointMotion jointMotion = getMotion(i);
			jointMotion.remapJointIndices(reorder);
		}
		
		return reorder;
	}
	
	/** Applies a joint index map to the skinning data of the model. */
	public final void applySort(Model model, HashMap<Integer, Integer> reorder) {
		for (VertexData vd : collectSkinnedVertexDatas(model)) {
			if (vd.hasSkinning()) {
				SkinData skin = vd.skin;
				byte[] jointIds = skin.skinVertices.jointIndices;
				byte[] weights = skin.skinVertices.weights;
				for (int k1 = 0;k1 < jointIds.length;k1++) {
					// Only weighted slots are remapped, because zero-weight slots may hold indices
					// the map does not contain.
					if ((weights[k1] & 0xFF) != 0)
						jointIds[k1] = (byte) reorder.get(jointIds[k1] & 0xFF).intValue();
				}
				
				final int numJoints = getBindPose().getNumJoints();
				if (skin.boxes != null) {
					int oldn = skin.boxes.length;
					// Arrays are resized to the current joint count; joints absent from the map
					// leave null entries.
					Box[] nboxes = new Box[numJoints];
					for (int i = 0;i < oldn;i++) {
						Integer mapped = reorder.get(i);
						if (mapped != null)
							nboxes[mapped] = skin.boxes[i];
					}
					skin.boxes = nboxes;
				}
				if (skin.spheres != null) {
					int oldn = skin.spheres.length;
					Sphere[] nspheres = new Sphere[numJoints];
					for (int i = 0;i < oldn;i++) {
						Integer mapped = reorder.get(i);
						if (mapped != null)
							nspheres[mapped] = skin.spheres[i];
					}
					skin.spheres = nspheres;
				}
				if (skin.cylinders != null) {
					int oldn = skin.cylinders.length;
					Cylinder[] ncylinders = new Cylinder[numJoints];
					for (int i = 0;i < oldn;i++) {
						Integer mapped = reorder.get(i);
						if (mapped != null)
							ncylinders[mapped] = skin.cylinders[i];
					}
					skin.cylinders = ncylinders;
				}
				if (skin.capsules != null) {
					int oldn = skin.capsules.length;
					Capsule[] ncapsules = new Capsule[numJoints];
					for (int i = 0;i < oldn;i++) {
						Integer mapped = reorder.get(i);
						if (mapped != null)
							ncapsules[mapped] = skin.capsules[i];
					}
					skin.capsules = ncapsules;
				}
			}
		}
	}
	
	/** Collects all vertex datas of the model's meshes. */
	private static HashSet<VertexData> collectSkinnedVertexDatas(Model model) {
		return Utils.listVertexDatas(Utils.listGeometryDatas(Utils.listMeshes(model, -1, false)));
	}
	
	/** Replaces the influence of one joint for another. */
	public final void replaceJointInfluence(Model model, String src, String dst) {
		Joint srcConstraint = bindPose.getJoint(src);
		Joint dstConstraint = bindPose.getJoint(dst);
		if (srcConstraint == null)
			return;
		int srcIndex = bindPose.indexOf(srcConstraint), dstIndex = bindPose.indexOf(dstConstraint);
		
		for (VertexData vd : collectSkinnedVertexDatas(model)) {
			if (!vd.hasSkinning())
				continue;
			SkinData skin = vd.skin;
			byte[] jointIds = skin.skinVertices.jointIndices;
			byte[] weights = skin.skinVertices.weights;
			for (int k = 0;k < skin.skinVertices.length;k++) {
				boolean changed = false;
				for (int b1 = 0;b1 < 4;b1++) {
					// Four influences per vertex: vertex 2, slot 1 is at offset 9.
					int off = (k << 2) + b1;
					int jid = jointIds[off] & 0xFF;
					int weight = weights[off] & 0xFF;
					if (jid == srcIndex) {
						if (weight != 0) {
							// With no destination joint, the influence is dropped by zeroing both
							// index and weight.
							if (dstIndex >= 0) {
								jointIds[off] = (byte) dstIndex;
							} else {
								jointIds[off] = 0x00;
								weights[off] = 0x00;
							}
							changed = true;
						}
					}
				}
				if (changed) {
					// Changed vertices are read back, welded and stored so the packed arrays hold
					// the welded result.
					SkinVertex sv = skin.skinVertices.get(k);
					sv.weld();
					skin.skinVertices.set(k, sv);
				}
			}
		}
	}
	
	/** Filter joint tree according to which joints will be included. */
	public final void filter(Model model, boolean[] includedJoints) {
		// Ancestors of included joints may be marked as well; the flag tells filterJoints whether
		// that happened.
		boolean added = bindPose.markAncestors(includedJoints);
		int n = bindPose.getNumJoints();
		int skipped = 0;
		HashMap<Integer, Integer> shiftedMap = new HashMap<Integer, Integer>();
		// Old indices are compacted: included {true, false, true} gives 0→0 and 2→1.
		for (int i = 0;i < n;i++) {
			if (includedJoints[i]) {
				shiftedMap.put(i, i - skipped);
			} else {
				++skipped;
			}
		}
		int numJoints = shiftedMap.size();
		
		bindPose = bindPose.filterJoints(added, shiftedMap);
		for (int i = 0;i < getNumMotions();i++) {
			JointMotion jointMotion = getMotion(i);
			jointMotion = jointMotion.filterJoints(added, shiftedMap);
			motions.set(i, jointMotion);
		}
		
		Mat4x4[] mats = bindPoseInvMatrices;
		Mat4x4[] newmats = new Mat4x4[numJoints];
		for (int i = 0;mats != null && i < n;i++) {
			Integer _j2 = shiftedMap.get(i);
			if (_j2 != null) {
				Mat4x4 mat = mats[i];
				newmats[_j2] = mat;
			}
		}
		bindPoseInvMatrices = (mats == null) ? null : newmats;
		
		// The moved matrices are replaced by ones recomputed from the filtered bind pose, then
		// skin joint indices are remapped with the same map.
		makeBindPoseMatrices();
		this.applySort(model, shiftedMap);
	}
	
	/** Returns the joint id in the bind pose for the specified name. */
	public final int jointNameToID(String jtaName) {
		return bindPose.indexOf(bindPose.getJoint(jtaName));
	}
	
	/** Retargets a motion onto the model's skeleton; the resulting animation is added to the model. */
	public final Motion retarget(Model source, Motion newSource, JointMotion srcFile, Map<String, String> boneMap,
			Set<String> lockedJoints, boolean legacyEndBones, boolean rootTranslation, boolean preserveLength, String newAnimationName) {
		return new Retargeter(source, newSource, srcFile, boneMap, lockedJoints, legacyEndBones, rootTranslation, preserveLength).perform(newAnimationName);
	}
	
	/** Merge a loaded skeleton file with this model. The animation is added to the target model. */
	public final Motion merge(Model model, Motion source) {
		Animation anim1 = source.animation;
		JointMotion newSkeleton1 = source.jointMotion;
		final int numJoints2 = newSkeleton1.joints.length;
		final int numJoints1 = bindPose.joints.length;
		
		boolean[] included2 = new boolean[numJoints2];
		JointMotion mergedSkeleton = bindPose.duplicateHierarchy(newSkeleton1.name);
		int[] shiftedMap = new int[numJoints1];
		// Source joints are matched to target joints by name. An unmatched target joint gets a
		// single identity key at time 0 and maps to -1.
		for (int i = 0;i < numJoints1;i++) {
			Joint bindPoseJoint = mergedSkeleton.joints[i];
			int ji2 = -1;
			for (int j = 0;j < newSkeleton1.joints.length;j++) {
				if (newSkeleton1.joints[j].name.equals(bindPoseJoint.name)) {
					ji2 = j;
					break;
				}
			}
			if (ji2 == -1) {
				bindPoseJoint.keys = new KeyFrameTransform(1);
				bindPoseJoint.keys.insert(0f, new Transform());
			} else {
				included2[ji2] = true;
			}
			shiftedMap[i] = ji2;
		}
		boolean added = newSkeleton1.markAncestors(included2);
		if (added) {
			boolean[] included = included2;
			{
				JointMotion jointMotion = newSkeleton1;
				final int jn = included.length;
				boolean rep = true;
				// Repeats until no new parent is marked, so every ancestor of an included joint
				// ends up included.
				while (rep) {
					rep = false;
					for (int i = 0;i < jn;i++) {
						Joint joint = jointMotion.joints[i];
						if (included[i] && joint.parentIndex >= 0) {
							if (!included[joint.parentIndex]) {
								included[joint.parentIndex] = true;
								rep = true;
							}
						}
					}
				}
			}
			
			JointMotion tmp = newSkeleton1.clone();
			// map each included joint to its index after removing the excluded ones
			HashMap<Integer, Integer> includeMap = new HashMap<Integer, Integer>();
			int skipped = 0;
			for (int i = 0;i < tmp.joints.length;i++) {
				if (included[i]) {
					// Included source joints are mapped to their indices after removal of excluded
					// ones.
					includeMap.put(i, i - skipped);
				} else {
					++skipped;
				}
			}
			tmp = tmp.filterJoints(false, includeMap);
			newSkeleton1 = tmp;
			{
				// Keys become absolute, so absoluteToRelative can re-express them against the
				// merged hierarchy at the end.
				tmp.relativeToAbsolute();
			}
			for (int i = 0;i < numJoints1;i++) {
				Joint bindPoseJoint = mergedSkeleton.joints[i];
				if (shiftedMap[i] >= 0) {
					int ji2 = -1;
					// Filtering compacted the source indices, so matches are looked up again by
					// name.
					for (int j = 0;j < newSkeleton1.joints.length;j++) {
						if (newSkeleton1.joints[j].name.equals(bindPoseJoint.name)) {
							ji2 = j;
							break;
						}
					}
					shiftedMap[i] = ji2;
				}
			}
		}
		
		for (int i = 0;i < numJoints1;i++) {
			int ji2 = shiftedMap[i];
			KeyFrame keys;
			if (ji2 < 0) {
				// Unmatched joints take the target bind pose keys, replacing the identity key set
				// above.
				keys = bindPose.joints[i].keys;
			} else {
				keys = newSkeleton1.joints[ji2].keys;
			}
			mergedSkeleton.joints[i].keys = keys;
		}
		
		// Keys were made absolute only when ancestors were added, so only then are they converted
		// back.
		if (added && numJoints1 > 1) {
			mergedSkeleton.absoluteToRelative();
		}
		
		Motion copy = new Motion(anim1, mergedSkeleton);
		model.addAnimation(copy.animation, copy.jointMotion);
		return copy;
	}
	
	/** Changes the joint name in the bind pose and all motions. */
	public final void renameJoint(int jointID, String newName) {
		// Index -1 stands for the bind pose, followed by every motion; jointID must be valid in
		// each of them.
		for (int i = -1;i < getNumMotions();i++) {
			JointMotion jointFile = ((i < 0) ? bindPose : getMotion(i));
			Joint jnt = jointFile.joints[jointID];
			jnt.name = newName;
		}
	}
	
	/** Moves the children of joint jtid to joint pid in the bind pose and all motions. */
	public final void reconnectJoints(int jtid, int pid) {
		for (int i = -1;i < getNumMotions();i++) {
			JointMotion motion = ((i < 0) ? bindPose : getMotion(i));
			// Only children are re-parented; joint jtid itself keeps its own parent.
			for (Joint jnt : motion.joints)
				if (jnt.parentIndex >= 0)
					if (jnt.parentIndex == jtid)
						jnt.parentIndex = pid;
		}
	}
	
	/** Change the name of the motion and update links from animations. */
	public final void renameMotion(Model model, JointMotion mot, String newName) {
		String oldName = mot.name;
		mot.name = newName;
		// A motion with no previous name cannot be referenced by any animation, so no links are
		// updated.
		if (oldName == null)
			return;
		for (int i = 0, len = model.getNumAnimations();i < len;i++) {
			Animation anim = model.getAnimation(i);
			if (Objects.equals(oldName, anim.skeletonMotion)) {
				anim.skeletonMotion = newName;
			}
		}
	}
}
