package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the separate position, rotation and scale tracks of a file (3DS, MS3D), keyed by time,
 * and merges them into one transform key frame.
 */
public final class KeyFramer {
	public final TreeMap<Float, Vec3> posMap = new TreeMap<Float, Vec3>();
	public final TreeMap<Float, Quat> rotMap = new TreeMap<Float, Quat>();
	public final TreeMap<Float, Vec3> sclMap = new TreeMap<Float, Vec3>();

	/**
	 * One key at each time where any track has a key. A track with no key at that time gives its
	 * value between the keys around it (linear, rotations spherical), or its first or last key
	 * outside them; an empty track leaves that part identity. No keys give an empty key frame.
	 */
	public final KeyFrame<Transform> buildKeyFrame() {
		final TreeSet<Float> times = new TreeSet<Float>(this.posMap.keySet());
		times.addAll(this.rotMap.keySet());
		times.addAll(this.sclMap.keySet());
		final KeyFrameTransform frames = new KeyFrameTransform(times.size());
		for(final Float time: times) {
			final Transform transform = new Transform();
			transform.setPosition(sample(this.posMap, time));
			transform.setRotation(sampleRotation(time));
			transform.setScale(sample(this.sclMap, time));
			frames.insert(time, transform);
		}
		return frames;
	}

	private static Vec3 sample(final TreeMap<Float, Vec3> track, final Float time) {
		final Map.Entry<Float, Vec3> before = track.floorEntry(time);
		final Map.Entry<Float, Vec3> after = track.ceilingEntry(time);
		if(before == null || after == null || before.getKey().equals(after.getKey())) {
			return (before != null) ? before.getValue() : (after != null) ? after.getValue() : null;
		}
		final float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
		return new Vec3().interpolate(before.getValue(), after.getValue(), alpha);
	}

	private Quat sampleRotation(final Float time) {
		final Map.Entry<Float, Quat> before = this.rotMap.floorEntry(time);
		final Map.Entry<Float, Quat> after = this.rotMap.ceilingEntry(time);
		if(before == null || after == null || before.getKey().equals(after.getKey())) {
			return (before != null) ? before.getValue() : (after != null) ? after.getValue() : null;
		}
		final float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
		return new Quat().slerp(before.getValue(), after.getValue(), alpha);
	}
}
