package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named set of joints with their keys: a skeleton's bind pose or one of its motions. Keys are
 * parent-relative unless relativeToAbsolute was called.
 */
public final class JointMotion implements Cloneable {
	public String name;
	public Joint[] joints;
	
	public JointMotion(final String name, final Joint[] joints) {
		this.name = name;
		this.joints = joints;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final int getNumJoints() {
		return this.joints.length;
	}
	
	public final Joint getJoint(final String name) {
		for (final Joint joint : this.joints)
			if (joint != null && joint.name != null && joint.name.equals(name))
				return joint;
		return null;
	}
	
	/** Index of the joint (by identity), -1 when absent. */
	public final int indexOf(final Joint joint) {
		for (int i = 0; i < this.joints.length; i++)
			if (this.joints[i] == joint)
				return i;
		return -1;
	}
	
	/** The direct children of joint; null gives the roots. */
	public final Array<Joint> getChilds(final Joint joint) {
		final int index = joint == null ? -1 : indexOf(joint);
		final Array<Joint> childs = new Array<>();
		for (final Joint j : this.joints)
			if (j.parentIndex == index)
				childs.add(j);
		return childs;
	}
	
	/** Same joints, names and parents, without keys. */
	public final JointMotion duplicateHierarchy(final String name) {
		final Joint[] copy = new Joint[this.joints.length];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = new Joint(this.joints[i].name);
			copy[i].parentIndex = this.joints[i].parentIndex;
		}
		return new JointMotion(name, copy);
	}
	
	/** Deep copy. */
	@Override
	public final JointMotion clone() {
		final Joint[] copy = new Joint[this.joints.length];
		for (int i = 0; i < copy.length; i++)
			copy[i] = this.joints[i].clone();
		return new JointMotion(this.name, copy);
	}
	
	/** Value of the joint's keys at time, identity when it has none. */
	private static Transform sample(final Joint joint, final float time, final Transform out) {
		if (joint.keys == null || joint.keys.isEmpty())
			return out.setIdentity();
		final Transform value = joint.keys.getValue(time);
		return out.set(value);
	}
	
	/** Absolute transform of joint i at time, from parent-relative keys. */
	private Transform absolute(final int i, final float time, final Transform out) {
		sample(this.joints[i], time, out);
		final Transform parent = new Transform();
		for (int p = this.joints[i].parentIndex; p >= 0; p = this.joints[p].parentIndex)
			out.multiply(sample(this.joints[p], time, parent), out);
		return out;
	}
	
	public final void getRelativeKeys(final Transform[] out, final float time) {
		for (int i = 0; i < this.joints.length; i++)
			sample(this.joints[i], time, out[i]);
	}
	
	public final void getAbsoluteKeys(final Transform[] out, final float time) {
		for (int i = 0; i < this.joints.length; i++)
			absolute(i, time, out[i]);
	}
	
	public final void getAbsoluteMatrices(final Mat4x4[] out, final float time) {
		final Transform t = new Transform();
		for (int i = 0; i < this.joints.length; i++)
			absolute(i, time, t).getMatrix(out[i]);
	}
	
	/** Makes every key absolute (parent transforms applied at the key's time). */
	public final void relativeToAbsolute() {
		final JointMotion relative = clone();
		for (int i = 0; i < this.joints.length; i++)
			for (final KeyData<Transform> key : this.joints[i].keys)
				relative.absolute(i, key.time, key.value);
	}
	
	/** Inverse of relativeToAbsolute. */
	public final void absoluteToRelative() {
		final JointMotion absolute = clone();
		final Transform parent = new Transform(), relative = new Transform();
		for (int i = 0; i < this.joints.length; i++) {
			final int p = this.joints[i].parentIndex;
			if (p < 0)
				continue;
			for (final KeyData<Transform> key : this.joints[i].keys)
				key.value.set(relative.inverseMultiply(sample(absolute.joints[p], key.time, parent), key.value));
		}
	}
	
	/**
	 * Keeps the joints of map (old index to new index). A kept joint whose parent is dropped gets the
	 * dropped ancestors' keys folded into its own and the nearest kept ancestor as parent.
	 */
	public final JointMotion filterJoints(final boolean ancestorsAdded, final HashMap<Integer, Integer> map) {
		int count = 0;
		for (int i = 0; i < this.joints.length; i++)
			if (map.get(i) != null && map.get(i) >= 0)
				count++;
		final Joint[] kept = new Joint[count];
		for (int i = 0; i < this.joints.length; i++) {
			final Integer to = map.get(i);
			if (to == null || to < 0)
				continue;
			final Joint joint = this.joints[i].clone();
			int p = joint.parentIndex;
			if (!ancestorsAdded) {
				final Transform parent = new Transform();
				while (p >= 0 && (map.get(p) == null || map.get(p) < 0)) {
					for (final KeyData<Transform> key : joint.keys)
						key.value.multiply(sample(this.joints[p], key.time, parent), key.value);
					p = this.joints[p].parentIndex;
				}
			}
			joint.parentIndex = p < 0 || map.get(p) == null ? -1 : map.get(p);
			kept[to] = joint;
		}
		return new JointMotion(this.name, kept);
	}
	
	/** Moves joints to their new indices (old index to new index) and remaps the parents. */
	public final void remapJointIndices(final HashMap<Integer, Integer> reorder) {
		final Joint[] moved = new Joint[this.joints.length];
		for (int i = 0; i < this.joints.length; i++) {
			final Joint joint = this.joints[i];
			if (joint.parentIndex >= 0)
				joint.parentIndex = reorder.get(joint.parentIndex);
			moved[reorder.get(i)] = joint;
		}
		this.joints = moved;
	}
	
	/** Marks the ancestors of every marked joint; returns true if any joint was added. */
	public final boolean markAncestors(final boolean[] included) {
		boolean added = false;
		for (int i = 0; i < this.joints.length; i++) {
			if (!included[i])
				continue;
			for (int p = this.joints[i].parentIndex; p >= 0 && !included[p]; p = this.joints[p].parentIndex) {
				included[p] = true;
				added = true;
			}
		}
		return added;
	}
	
	public final void listKeyTimes(final Set<Float> out) {
		for (final Joint joint : this.joints)
			joint.keys.listKeyTimes(out);
	}
	
	public final void listKeyTimes(final Set<Float> out, final Animation animation) {
		for (final Joint joint : this.joints)
			joint.keys.listKeyTimes(out, animation);
	}
	
	/** The hierarchy as a tree under a root holding null, children in joint order. */
	public final Tree<Joint> toTree() {
		final Map<Joint, Tree<Joint>> nodes = new HashMap<>();
		final Tree<Joint> root = new Tree<>(null);
		for (final Joint joint : this.joints)
			nodes.put(joint, new Tree<>(joint));
		for (final Joint joint : this.joints)
			(joint.parentIndex < 0 ? root : nodes.get(this.joints[joint.parentIndex])).addChild(nodes.get(joint));
		return root;
	}
	
	final void write(final ByteOutputStream out, final Array<String> strings) throws IOException {
		out.writeByte((byte) 0);
		out.writeInt(strings.indexOf(this.name));
		out.writeInt(this.joints.length);
		for (final Joint joint : this.joints) {
			out.writeInt(strings.indexOf(joint.name));
			out.writeInt(joint.parentIndex);
			out.writeInt(joint.keys.size());
			if (joint.keys.size() > 0)
				KeyFrame.write(out, joint.keys, Transform.class);
		}
	}
	
	static final JointMotion read(final ByteInputStream in, final String[] strings) throws IOException {
		in.readByte();
		final String name = Model.readString(in, strings, true);
		final int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid joint count: " + count);
		final Joint[] joints = new Joint[count];
		for (int i = 0; i < count; i++) {
			joints[i] = new Joint(Model.readString(in, strings, true));
			joints[i].parentIndex = in.readInt();
			joints[i].keys = in.readInt() > 0 ? KeyFrame.read(in) : new KeyFrameTransform(0);
		}
		return new JointMotion(name, joints);
	}
}
